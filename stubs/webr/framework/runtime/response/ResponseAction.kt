// Stand-in for the maker's web runtime: what an action answers, written to the HTTP response.
package webr.framework.runtime.response

import javax.servlet.http.HttpServletResponse

fun interface ResponseAction {
    fun doAction(response: HttpServletResponse)
}
