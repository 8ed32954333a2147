/*
 * Serves read-only GET endpoints under /command that parse a command string against a chosen set
 * of issues or projects and return underline cells, completion suggestions and, on one endpoint,
 * the valid commands. Each endpoint checks that the caller is logged in and resolves a folder. It
 * then calls parse, which hands off to doParse to build a Context and run commandService.parse.
 * Suggestion lists come from getSuggests, which merges the command service's suggestions with the
 * user's recent commands behind RECENT_SEPARATOR.
 */
package jetbrains.youtrack.rest.command

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

import jetbrains.charisma.parser.filter.FilterData
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.api.parser.LocalizedSuggestItemSeparator
import jetbrains.youtrack.commands.recent.recentCommandsCache
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.IssueFolders
import jetbrains.youtrack.persistent.profile
import jetbrains.youtrack.rest.command.bean.JaxbCommands
import jetbrains.youtrack.rest.command.bean.JaxbUnderlineAndSuggestAndCommands
import jetbrains.youtrack.rest.search.JaxbUnderline
import jetbrains.youtrack.rest.search.JaxbUnderlineAndSuggest
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.restInternal.JaxbSuggest

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd

@Path("/command")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class DeprecatedCommandResource : Resource {
    /**
     * Goes between the service suggestions and the recent-command suggestions in every list built
     * by getSuggests, so the two groups stay apart.
     */
    private val RECENT_SEPARATOR = LocalizedSuggestItemSeparator("recent_commands.description")

    @GET
    @Path("/suggest")
    fun getSuggest(
        @QueryParam("issueIds") issueIds: String?,
        @QueryParam("folder") folder: String?,
        @QueryParam("query") query: String?,
        @QueryParam("command") command: String?,
        @QueryParam("caret") caret: Int?,
        @QueryParam("optionsLimit") optionsLimit: Int?,
        @QueryParam("noIssuesContext") noIssuesContext: Boolean
    ): JaxbSuggest {
        // The login check runs before any folder lookup or parsing.
        IsLoggedInSecurityConstraint.check()
        val issueFolder = IssueFolders.findById(folder)
        val commandList = parse(issueFolder?.entity, query, issueIds, command, noIssuesContext)
        // caret and optionsLimit may be absent; the nullable getSuggests overload fills in
        // defaults.
        return getSuggests(commandList, command, caret, optionsLimit)
    }

    @GET
    @Path("/underline")
    fun getUnderline(
        @QueryParam("issueIds") issueIds: String?,
        @QueryParam("folder") folder: String?,
        @QueryParam("query") query: String?,
        @QueryParam("command") command: String?,
        @QueryParam("noIssuesContext") noIssuesContext: Boolean
    ): JaxbUnderline {
        IsLoggedInSecurityConstraint.check()
        val issueFolder = IssueFolders.findById(folder)
        val commandList = parse(issueFolder?.entity, query, issueIds, command, noIssuesContext)
        // An absent command is echoed back as an empty string next to the cells.
        return JaxbUnderline(command ?: "", commandList.cells)
    }

    @GET
    @Path("/underlineAndSuggest")
    fun getUnderlineAndSuggest(
        @QueryParam("issueIds") issueIds: String?,
        @QueryParam("folder") folder: String?,
        @QueryParam("query") query: String?,
        @QueryParam("command") command: String?,
        @QueryParam("caret") caret: Int?,
        @QueryParam("optionsLimit") optionsLimit: Int?,
        @QueryParam("noIssuesContext") noIssuesContext: Boolean
    ): JaxbUnderlineAndSuggest {
        IsLoggedInSecurityConstraint.check()
        val issueFolder = IssueFolders.findById(folder)
        val commandList = parse(issueFolder?.entity, query, issueIds, command, noIssuesContext)
        // One parse result feeds both parts, so the underline and the suggestions describe the
        // same parse.
        return JaxbUnderlineAndSuggest(
                JaxbUnderline(command ?: "", commandList.cells),
                getSuggests(commandList, command, caret, optionsLimit)
        )
    }

    @GET
    @Path("/underlineAndSuggestAndCommands")
    fun getUnderlineAndSuggestAndCommands(
        @QueryParam("issueIds") issueIds: String?,
        @QueryParam("folder") folder: String?,
        @QueryParam("query") query: String?,
        @QueryParam("command") command: String?,
        @QueryParam("caret") caret: Int?,
        @QueryParam("optionsLimit") optionsLimit: Int?,
        @QueryParam("noIssuesContext") noIssuesContext: Boolean
    ): JaxbUnderlineAndSuggestAndCommands {
        IsLoggedInSecurityConstraint.check()

        // Unlike the other endpoints, the folder is resolved with findReadableProject for the
        // current user rather than IssueFolders.findById, and the return inside let leaves the
        // whole function.
        ProjectImpl.findReadableProject(folder, currentUser.get()).let {

            val commandList = parse(it, query, issueIds, command, noIssuesContext)

            // Adds the parsed list's validCommands to the same underline and suggestion pair that
            // /underlineAndSuggest returns.
            return JaxbUnderlineAndSuggestAndCommands(
                JaxbUnderline(command ?: "", commandList.cells),
                getSuggests(commandList, command, caret, optionsLimit),
                JaxbCommands(commandList.validCommands)
            )
        }
    }

    /**
     * Only a null folder triggers the fallback; if the profile has no filter folder either,
     * doParse runs with no folder.
     */
    private fun parse(folder: Entity?, query: String?, issueIds: String?, command: String?, noIssuesContext: Boolean): ICommandList {
        var currentFolder = folder
        if (folder == null) {
            // fall back to the folder of the user's current filter
            currentFolder = currentUser.get().toXd<XdUser>().profile.filterFolder?.entity
        }
        return doParse(currentFolder, query, issueIds, command, noIssuesContext)
    }


    /**
     * Decides what the command acts on. With noIssuesContext false, issues come from the decoded
     * issueIds or from a FilterData search of query within folder; with it true, only the folder's
     * projects are set, and without a folder the context stays empty.
     */
    private fun doParse(folder: Entity?,
                        query: String?,
                        issueIds: String?,
                        command: String?,
                        noIssuesContext: Boolean): ICommandList {
        val context = jetbrains.youtrack.context.Context()
        if (!noIssuesContext) {
            // issueIds are used only when query is null or empty; for example, query "state: open"
            // together with issueIds ignores the ids and searches instead.
            if (query.isNullOrEmpty() && issueIds != null) {
                if (issueIds.isNotEmpty()) {
                    val issues = jetbrains.youtrack.commands.service.issueIdEncoder.toIssues(issueIds)
                    context.selectedIssues = issues.asQuery(XdIssue).asIterable()
                } else {
                    // An empty issueIds string falls through to the filter search, where query is
                    // null or empty.
                    val filterData = FilterData.create(query, folder?.toXd(), xdLoggedInUser)
                    context.selectedIssues = filterData.getIssues(true, false, false).asIterable()
                }
            } else {
                val filterData = FilterData.create(query, folder?.toXd(), xdLoggedInUser)
                context.selectedIssues = filterData.getIssues(true, false, false).asIterable()
            }
        } else if (folder != null) {
            context.selectedProjects = folder.toXd<XdIssueFolder>().queryProjects.asIterable()
        }
        // A null command is passed on to the command service unchanged.
        return commandService.parse(command, context)
    }

    private fun getSuggests(commandList: ICommandList, command: String?, caret: Int?, limit: Int?): JaxbSuggest {
        // Defaults: a null command becomes "", a null caret becomes the command's length (0 when
        // the command is also null), and a null limit becomes 15; for example, command "fix" with
        // no caret gives caret 3.
        val commandParam = command ?: ""
        val caretParam = caret ?: command?.length
        return getSuggests(commandList, commandParam, caretParam ?: 0, limit ?: 15)
    }

    private fun getSuggests(commandList: ICommandList, command: String, caret: Int, limit: Int): JaxbSuggest {
        // Recent commands are looked up for the logged-in user with the same text and caret as the
        // service suggestions.
        val suggestions = recentCommandsCache.getSuggestions(xdLoggedInUser, command, caret)

        // The separator is always added after the service suggestions, even when no recent
        // commands follow it.
        val allSuggests = commandService.suggest(commandList, caret, limit) + RECENT_SEPARATOR + suggestions

        return JaxbSuggest(command, caret, allSuggests)
    }
}
