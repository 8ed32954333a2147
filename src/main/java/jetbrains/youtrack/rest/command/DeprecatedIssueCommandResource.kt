/*
 * Applies a command to a single issue through two POST endpoints and returns completion data for a
 * command on that issue through one GET endpoint. Every endpoint first checks that the caller is
 * logged in, is not a guest and has READ access to the issue. When runAs is given, the caller must
 * hold an admin permission. The work then runs under a temporary server principal for the named
 * user, which the finally block always unsets. A LocalizedLogicException from executing a command
 * becomes a BadRequestException.
 */
package jetbrains.youtrack.rest.command

import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.parser.LocalizedSuggestItemSeparator
import jetbrains.youtrack.commands.recent.recentCommandsCache
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.UserImpl
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.parser.base.StyleRange
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.command.bean.IntelliSense
import jetbrains.youtrack.rest.command.bean.TokenStyleUtil
import jetbrains.youtrack.rest.createSecurityErrorMessage
import jetbrains.youtrack.rest.group.getGroupByName
import jetbrains.youtrack.rest.issue.checkAccess
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.security.IsNotGuestSecurityConstraint

import kotlinx.dnq.toXd

@Path("/issue")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class DeprecatedIssueCommandResource : Resource {
    /**
     * Separates the service suggestions from the recent-command suggestions in the second list of
     * IntelliSense.
     */
    private val RECENT_SEPARATOR = LocalizedSuggestItemSeparator("recent_commands.description")

    @POST
    @Path("/execute/{issue}")
    fun post_ExecuteIssue(@Transformer("xdIssueById") @PathParam("issue") issue: XdIssue,
                          @QueryParam("command") command: String?,
                          @QueryParam("comment") comment: String?,
                          @QueryParam("group") group: String?,
                          @QueryParam("disableNotifications") disableNotifications: Boolean?): String {
        IsLoggedInSecurityConstraint.check()
        IsNotGuestSecurityConstraint.check()
        // Only READ access is checked here; any further checks for applying the command are left
        // to commandService.
        issue.checkAccess(Operation.READ)

        // A comment without a command is applied as the "comment" command; for example, command
        // null with comment "done" gives "comment", and both null give null.
        val normalizedCommand = command ?: if (comment != null) "comment" else null
        try {
            val userGroup = group?.let { getGroupByName(it) }
            commandService.execute(issue, normalizedCommand, comment, userGroup, disableNotifications ?: false)
        } catch (e: LocalizedLogicException) {
            // The message is sent with every newline removed; for example, "a\nb" becomes "ab".
            throw BadRequestException(Regex("\n").replace(e.localizedMessage, ""))
        }
        return "Command applied: $normalizedCommand"
    }

    @POST
    @Path("/{issue}/execute")
    fun post_IssueExecute(@Transformer("xdIssueById") @PathParam("issue") issue: XdIssue,
                          @QueryParam("command") command: String?,
                          @QueryParam("comment") comment: String?,
                          @QueryParam("group") group: String?,
                          @QueryParam("disableNotifications") disableNotifications: Boolean?,
                          @QueryParam("runAs") runAsUser: String?): Response {
        IsLoggedInSecurityConstraint.check()
        IsNotGuestSecurityConstraint.check()
        issue.checkAccess(Operation.READ)

        try {
            val ug = group?.let { getGroupByName(it) }
            val normalizedCommand = command ?: if (comment != null) "comment" else null

            // An empty runAs is handled the same as an absent one, so the command runs as the
            // caller.
            if (!runAsUser.isNullOrEmpty()) {
                val currentUser = jetbrains.charisma.persistent.currentUser.get().toXd<XdUser>()
                // The permission check comes before the user lookup, so a caller without
                // ADMIN_UPDATE_APP gets a 403 whether or not the named user exists.
                if (!currentUser.hasPermission(Permission.ADMIN_UPDATE_APP)) throw ForbiddenException(createSecurityErrorMessage(Permission.ADMIN_UPDATE_APP))
                val user = UserImpl.findUser(runAsUser)
                assertExist("No such user", user, "User", true)
                // execute the command on behalf of the given user
                val pm = principalManager
                try {
                    // Execute and flush both run inside the try, so the principal is restored even
                    // if either of them throws.
                    pm.setTemporaryServerPrincipal(user)
                    commandService.execute(issue, normalizedCommand, comment, ug, disableNotifications ?: false)
                    // The change is flushed as the given user, who becomes its updater and author.
                    flush()
                } finally {
                    pm.unsetTemporaryServerPrincipal()
                }
            } else {
                // This path makes no explicit flush call.
                commandService.execute(issue, normalizedCommand, comment, ug, disableNotifications ?: false)
            }
        } catch (e: LocalizedLogicException) {
            throw BadRequestException(Regex("\n").replace(e.localizedMessage, ""))
        }
        return Response.ok().build()
    }

    @GET
    @Path("/{issue}/execute/intellisense")
    fun get_IssueExecuteIntellisense(@Transformer("xdIssueById") @PathParam("issue") issue: XdIssue,
                                     @QueryParam("command") command: String?,
                                     @QueryParam("runAs") runAsUser: String?,
                                     @QueryParam("caret") caret: Int?,
                                     @QueryParam("optionsLimit") optionsLimit: Int?): IntelliSense {
        IsLoggedInSecurityConstraint.check()
        IsNotGuestSecurityConstraint.check()
        issue.checkAccess(Operation.READ)

        val res: IntelliSense
        if (!runAsUser.isNullOrEmpty()) {
            val currentUser = jetbrains.charisma.persistent.currentUser.get().toXd<XdUser>()
            if (!currentUser.hasPermission(Permission.ADMIN_READ_APP)) throw ForbiddenException(createSecurityErrorMessage(Permission.ADMIN_READ_APP))
            val user = UserImpl.findUser(runAsUser)
            assertExist("No such user", user, "User", true)
            // suggest on behalf of the given user
            val pm = principalManager
            try {
                // res is a val assigned once on each branch; here the assignment happens while the
                // temporary principal is set.
                pm.setTemporaryServerPrincipal(user)
                res = suggestCommand(issue, command, caret, optionsLimit)
            } finally {
                pm.unsetTemporaryServerPrincipal()
            }
        } else {
            res = suggestCommand(issue, command, caret, optionsLimit)
        }
        return res
    }

    private fun suggestCommand(issue: XdIssue, command: String?, caretPosition: Int?, optionsLimit: Int?): IntelliSense {
        // Defaults differ from the other resource: a null command becomes a single space rather
        // than "", the caret becomes the command's length (0 when null), and the limit becomes 15.
        return suggestCommand(issue, command ?: " ", caretPosition ?: (command?.length ?: 0), optionsLimit ?: 15)
    }

    /**
     * Parses the command against a context holding only this issue. The service suggestions go in
     * the first list, the separator and recent commands in the second, and the parsed cells become
     * style ranges.
     */
    private fun suggestCommand(issue: XdIssue, command: String, caretPosition: Int, optionsLimit: Int): IntelliSense {
        val context = Context()
        context.selectedIssues = listOf(issue)
        val res = commandService.parse(command, context)
        val commandSuggests = commandService.suggest(res, caretPosition, optionsLimit)
        val suggestions = recentCommandsCache.getSuggestions(xdLoggedInUser, command, caretPosition)
        return IntelliSense(
                commandSuggests,
                listOf(RECENT_SEPARATOR) + suggestions,
                res.cells.map { StyleRange(it.start, it.end - it.start, TokenStyleUtil.getStyle(it), null) })
    }
}
