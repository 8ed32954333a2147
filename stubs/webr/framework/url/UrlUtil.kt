// Stand-in for the maker's web runtime: absolute REST URLs, starting with the base.url setting.
package webr.framework.url

import java.net.URI
import java.net.URLEncoder

object UrlUtil {
    val baseUrl: String get() = System.getProperty("base.url") ?: "http://localhost:${System.getProperty("port", "8080")}"

    @JvmStatic
    fun getRestPathUri(vararg segments: String) = Url("$baseUrl/rest").addPathElements(*segments)

    class Url(private val url: String) {
        fun addPathElements(vararg elements: String?) =
            Url(elements.filterNotNull().fold(url) { u, e -> u + "/" + URLEncoder.encode(e, "UTF-8").replace("+", "%20") })

        fun addQueryParameters() = this

        fun toURI() = URI(url)

        override fun toString() = url
    }
}
