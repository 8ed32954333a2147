// Stand-in for the maker's web runtime: dispatch actions, made by named factories (Spring beans) and served by
// ActionServlet at /action/<factory name>, their parameters taken from the request.
package jetbrains.mps.webr.runtime.templateComponent

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import jetbrains.springframework.configuration.runtime.ServiceLocator
import webr.framework.controller.BaseApplication
import webr.framework.runtime.response.ResponseAction

class IdParameter(val name: String, val value: String?)

abstract class ActionFactory(val name: String) {
    abstract fun createAction(idParameter: String?, windowId: String): ActionController
}

abstract class ActionController(val actionName: String, val windowId: String, val factory: ActionFactory) {
    private var idParameter: IdParameter? = null

    fun setIdParameter(p: IdParameter) {
        idParameter = p
    }

    open fun getActionParameterNames(): Array<String> = emptyArray()

    abstract fun doEnterAction(): ResponseAction

    /** The named parameters of the request; the id parameter as the action was made with it. */
    fun getActionParameters(): Map<String, Any?> = getActionParameterNames().associateWith { name ->
        idParameter?.takeIf { it.name == name }?.value ?: BaseApplication.getRequest()?.getParameter(name)
    }
}

/** Serves /action/<name> by the action of the factory of that name, with the "id" request parameter. */
class ActionServlet : HttpServlet() {
    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) {
        val factory = ServiceLocator.getBeans(ActionFactory::class.java).firstOrNull { it.name == request.pathInfo?.removePrefix("/") }
            ?: return response.sendError(HttpServletResponse.SC_NOT_FOUND)
        factory.createAction(request.getParameter("id"), request.getSession(true).id).doEnterAction().doAction(response)
    }
}
