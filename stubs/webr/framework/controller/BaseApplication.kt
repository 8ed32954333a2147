// Stand-in for the maker's web runtime: a servlet filter that makes the current HTTP request known to the thread.
package webr.framework.controller

import javax.servlet.Filter
import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest

class BaseApplication : Filter {
    override fun doFilter(request: ServletRequest, response: ServletResponse, chain: FilterChain) {
        current.set(request as HttpServletRequest)
        try {
            chain.doFilter(request, response)
        } finally {
            current.remove()
        }
    }

    override fun init(filterConfig: FilterConfig?) {}
    override fun destroy() {}

    companion object {
        private val current = ThreadLocal<HttpServletRequest>()

        @JvmStatic
        fun getRequest(): HttpServletRequest? = current.get()

        /** Records when the processing of the current request started, in its attribute startRequestProcessingTime. */
        @JvmStatic
        fun setStartRequestProcessingTime(time: Long) = getRequest()?.setAttribute("startRequestProcessingTime", time)
    }
}
