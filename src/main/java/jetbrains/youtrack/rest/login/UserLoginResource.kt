/*
 * Handles a POST login over REST that takes the login and password as query parameters and opens a
 * session for the matching user. If the current session already belongs to a user with the
 * requested login, that user's session is opened again without checking the password. Otherwise
 * the credentials go to the authentication manager. A rejection is logged with the remote address
 * and answered with ForbiddenException. A success is logged under a separate legacy-auth logger
 * before the session opens. Both successful paths return the same fixed "ok" string.
 */
package jetbrains.youtrack.rest.login

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType

import jetbrains.charisma.authentication.LoginContext
import jetbrains.charisma.main.securityNavigator
import jetbrains.charisma.persistent.authenticationManager
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.rest.isRequired
import kotlinx.dnq.toXd

import mu.KLogger

import org.springframework.stereotype.Component

@Path("/user/login")
@Component
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Transactional
class UserLoginResource : Resource {

    @POST
    fun post(
        @QueryParam("login") login: String?,
        @QueryParam("password") password: String,
        @Context request: HttpServletRequest
    ): String {
        isRequired("login", login)
        isRequired("password", password)

        // The shortcut compares only the login, so a caller whose session already holds that login
        // skips credential checking.
        val sessionUser = loggedInUserOrNull?.toXd<XdUser>()
        if (sessionUser != null && sessionUser.login == login) {
            // already logged in as the requested user
            securityNavigator.login(sessionUser.entity, openSession = true)
        } else {
            val user = authenticationManager.authorize(LoginContext(login, password))
            // A null login is treated like rejected credentials, so both cases end in the same 403
            // message.
            if (login == null || user == null) {
                val addr = request.remoteAddr
                logger.warn("Failed REST API login as '$login'. Remote IP is $addr.")
                throw ForbiddenException("Incorrect login or password.")
            }
            // A missing remote address or User-Agent header is written to the log as "<unknown>"
            // rather than "null".
            val ip = request.remoteAddr ?: "<unknown>"
            val agent = request.getHeader("User-Agent") ?: "<unknown>"
            legacyAuthLogger.debug("[$login@$ip] Authenticated user agent $agent with a legacy /rest/user/login endpoint")

            securityNavigator.login(user, openSession = true)
        }
        return "<login>ok</login>"
    }

    /**
     * The companion supplies the logger used for failed attempts, while legacyAuthLogger writes
     * successful logins under its own logger name.
     */
    companion object : KSecurityLogging() {
        val legacyAuthLogger: KLogger = logger("jetbrains.youtrack.auth.legacy")
    }
}
