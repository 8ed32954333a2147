package jetbrains.charisma.main

import jetbrains.exodus.entitystore.Entity
import webr.framework.controller.BaseApplication

object SecurityNavigator {
    /** The HTTP session attribute holding the id of the logged-in user. */
    const val SESSION_USER = "user"

    /** Makes the user the principal of the current request and its session; openSession opens one if needed. */
    fun login(user: Entity, openSession: Boolean) {
        BaseApplication.getRequest()?.getSession(openSession)?.setAttribute(SESSION_USER, user.toIdString())
    }
}

val securityNavigator = SecurityNavigator
