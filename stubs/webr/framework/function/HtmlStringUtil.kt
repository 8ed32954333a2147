// Stand-in for the maker's web runtime: HTML escaping of text.
package webr.framework.function

import org.apache.commons.lang.StringEscapeUtils

object HtmlStringUtil {
    @JvmStatic
    fun html(text: String): String = StringEscapeUtils.escapeHtml(text)
}
