/*
 * Finds the current user for each call. A temporary server principal comes first, then the user id
 * stored in the request's HTTP session, and failing both the guest. The provider is looked up from
 * Spring by the name "currentUser" on every access. The top-level properties are shortcuts over
 * that lookup.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.authentication.LoginContext
import jetbrains.charisma.main.SecurityNavigator
import jetbrains.charisma.persistence.user.CurrentUserProvider
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.user.passwordMatches
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import webr.framework.controller.BaseApplication

/** The thread's temporary principal, else the user whose id the request's HTTP session holds. */
@Component("currentUser")
class SessionCurrentUserProvider : CurrentUserProvider {
    /**
     * getSession(false) never opens a session, so with no request or no session this falls through
     * to a null id.
     */
    private val sessionUser: Entity?
        get() = principalManager.temporaryServerPrincipal
            ?: MemoryStore.findById(BaseApplication.getRequest()?.getSession(false)?.getAttribute(SecurityNavigator.SESSION_USER) as String?)

    /**
     * isPresent is false for the guest fallback, even though get still returns a user.
     */
    override val isPresent get() = sessionUser != null
    override val isGuest get() = get().toXd<XdUser>().isGuest
    override fun get() = sessionUser ?: XdUser.guest.entity
}

val currentUser get() = ServiceLocator.getBean("currentUser") as CurrentUserProvider

val xdLoggedInUser: XdUser get() = currentUser.get().toXd()

val loggedInUser: Entity get() = currentUser.get()

/**
 * Throws when the store has no all-users group; Main creates one with the initial data.
 */
val xdAllUsersGroup get() = XdUserGroup.filter { it.allUsersGroup }.firstOrNull()!!

object AuthenticationManager {
    /** The user with these credentials, or null; the guest and users with no password cannot log in. */
    fun authorize(ctx: LoginContext): Entity? {
        val user = ctx.login?.let { XdUser.findUser(it) } ?: return null
        // When the login is null or unknown, the method has already returned null; here takeIf
        // gives null for the guest or a wrong password.
        return user.entity.takeIf { !user.isGuest && passwordMatches(ctx.password, it.getProperty("password") as String?) }
    }
}

val authenticationManager = AuthenticationManager
