// Stand-in for the maker's web runtime: the responses of actions that fail, with a status and a message.
package jetbrains.mps.webr.runtime.requestProcessor

import javax.servlet.http.HttpServletResponse
import webr.framework.runtime.response.ResponseAction

class ResponseFactory {
    fun getNotFoundResponse(message: String) = ResponseAction { it.sendError(HttpServletResponse.SC_NOT_FOUND, message) }

    fun getForbiddenResponse(message: String) = ResponseAction { it.sendError(HttpServletResponse.SC_FORBIDDEN, message) }

    companion object {
        private val instance = ResponseFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
