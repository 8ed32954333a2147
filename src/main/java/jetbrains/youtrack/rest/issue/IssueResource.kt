/*
 * Serves issue operations as a REST resource under /issue: it reads issues, descriptions,
 * comments, attachments, links, watchers and tags, counts and searches issues by filter text,
 * creates and edits issues, and adds or removes comments and attachments. Path ids arrive already
 * resolved into issue, project, attachment or comment objects by named transformers. A handler
 * checks the logged-in constraint and, when it touches an issue, an Operation-specific access
 * check before reading or writing. Writes are saved by an explicit flush. Creation can wrap that
 * flush in a silent event marker, and attachment uploads switch the server principal to the chosen
 * author around the write.
 */
package jetbrains.youtrack.rest.issue

import com.fasterxml.jackson.databind.util.JSONPObject

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.links.getAccessibleNonDraftLinks
import jetbrains.charisma.persistent.issue.WatchersCalculatorFactory
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.TrackIdePlugin
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.charisma.service.recentSearchesContainer
import jetbrains.charisma.service.watchFolderService
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.IssueFolders
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.persistent.attachment.addAttachment
import jetbrains.youtrack.persistent.attachment.findAccessibleAttachments
import jetbrains.youtrack.persistent.attachment.removeAttachment
import jetbrains.youtrack.persistent.comment.findAccessibleComments
import jetbrains.youtrack.rest.command.bean.IntelliSense
import jetbrains.youtrack.rest.group.getGroupByName
import jetbrains.youtrack.rest.issue.beans.Base64String
import jetbrains.youtrack.rest.issue.beans.Comment
import jetbrains.youtrack.rest.issue.beans.CountRequest
import jetbrains.youtrack.rest.issue.beans.CountResponse
import jetbrains.youtrack.rest.issue.beans.IntValue
import jetbrains.youtrack.rest.issue.beans.Issue
import jetbrains.youtrack.rest.issue.beans.IssueAttachment
import jetbrains.youtrack.rest.issue.beans.IssueAttachments
import jetbrains.youtrack.rest.issue.beans.IssueLink
import jetbrains.youtrack.rest.issue.beans.IssueList
import jetbrains.youtrack.rest.issue.beans.IssueOld
import jetbrains.youtrack.rest.issue.beans.IssueTag
import jetbrains.youtrack.rest.issue.beans.LinkFieldValue
import jetbrains.youtrack.rest.issue.beans.SearchResult
import jetbrains.youtrack.rest.issue.beans.SearchResultList
import jetbrains.youtrack.rest.issue.beans.WatchersList
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.security.IsNotGuestSecurityConstraint

import kotlin.jvm.JvmStatic

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asIterable

import org.apache.commons.fileupload.disk.DiskFileItem
import org.springframework.stereotype.Component

import webr.framework.controller.BaseApplication
import webr.framework.url.UrlUtil

/**
 * The class-level Path and Produces set the /issue base path and the XML or JSON UTF-8 output that
 * each method inherits, unless it declares its own Produces as the JSONP count and base64img
 * handlers do.
 */
@Component
@Path("/issue")
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Transactional
@TrackIdePlugin
class IssueResource : Resource {

    /**
     * Null query flags count as false, and the with set is turned by getShouldInclude into the
     * choice of extra parts the Issue bean carries.
     */
    @GET
    @Path("/{issue}")
    fun getIssue(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @QueryParam("wikifyDescription") wikifyDescription: Boolean?,
        @QueryParam("useGlobalLinks") useGlobalLinks: Boolean?,
        @QueryParam("with") with: Set<String>?
    ): Issue {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        return Issue(
            issue = issue,
            wikifyDescription = wikifyDescription ?: false,
            useGlobalLinks = useGlobalLinks ?: false,
            shouldInclude = getShouldInclude(with)
        )
    }

    /**
     * Only an explicit true renders markup; null and false both return the stored description as
     * it is, which may itself be null.
     */
    @GET
    @Path("/{issue}/description")
    fun getIssueDescription(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @QueryParam("wikifyDescription") wikifyDescription: Boolean?
    ): String? {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        return when (wikifyDescription) {
            // Renders with stack traces expanded, absolute links and no JavaScript, and picks
            // markdown or the other markup by the issue's own usesMarkdown flag.
            true -> markupRenderFactory.createBuilder()
                .contextIssue(issue)
                .expandStacktraces(true)
                .absoluteLinks()
                .noJs()
                .markdown(issue.usesMarkdown)
                .render(issue)
            else -> issue.description
        }
    }

    /**
     * Shares the /count path with getCountXmlOrJson; content negotiation on
     * application/x-javascript selects this JSONP form.
     */
    @GET
    @Path("/count")
    @Produces("application/x-javascript;charset=UTF-8")
    fun getCount(
        @QueryParam("filter") filter: String?,
        @QueryParam("callback") callback: String?,
        @QueryParam("rough") rough: Boolean?,
        @QueryParam("sync") sync: Boolean?
    ): JSONPObject {
        IsLoggedInSecurityConstraint.check()
        val i = IntValue(getFilteredCount(filter, rough, sync))
        val s = when {
            // A missing or empty callback falls back to the name "callback", so callback= yields a
            // response wrapped as callback(...).
            callback.isNullOrEmpty() -> "callback"
            else -> callback
        }
        return JSONPObject(s, i)
    }

    /**
     * Same count as the JSONP handler, returned as a plain IntValue in XML or JSON.
     */
    @GET
    @Path("/count")
    @Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun getCountXmlOrJson(
        @QueryParam("filter") filter: String?,
        @QueryParam("rough") rough: Boolean?,
        @QueryParam("sync") sync: Boolean?
    ): IntValue {
        IsLoggedInSecurityConstraint.check()
        return IntValue(getFilteredCount(filter, rough, sync))
    }

    /**
     * Counts each query of the request body with the same rough and sync flags.
     */
    @POST
    @Path("/counts")
    fun postCounts(@QueryParam("rough") rough: Boolean?, @QueryParam("sync") sync: Boolean?, countRequest: CountRequest): CountResponse {
        IsLoggedInSecurityConstraint.check()
        // The list keeps request order, so counts[i] answers query[i]; an empty query list gives
        // an empty response.
        val counts = ArrayList<Int>(countRequest.query.size)
        for (query in countRequest.query) {
            counts.add(getFilteredCount(query, rough, sync))
        }
        return CountResponse(counts)
    }

    /**
     * Returns the issue in the IssueOld bean shape instead of Issue.
     */
    @GET
    @Path("/byid/{issue}")
    fun getByidIssue(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue
    ): IssueOld {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        return IssueOld(issue)
    }

    /**
     * Lists issues of one project that match the filter, with after, max and updatedAfter applied
     * by getFilteredIssues.
     */
    @GET
    @Path("/byproject/{project}")
    fun getByProjectProject(
        @PathParam("project") @Transformer("projectById") project: XdProject,
        @QueryParam("filter") filter: String?,
        @QueryParam("after") after: Int?,
        @QueryParam("max") max: Int?,
        @QueryParam("updatedAfter") updatedAfter: Long?,
        @QueryParam("with") with: Set<String>?,
        @QueryParam("wikifyDescription") wikifyDescription: Boolean?,
        @QueryParam("useImplicitSort") useImplicitSort: Boolean?
    ): List<Issue> {
        IsLoggedInSecurityConstraint.check()
        val result = getFilteredIssues(project, filter, after, max, updatedAfter, useImplicitSort ?: false)
        // getShouldInclude(with) is evaluated again inside the lambda for each issue in the
        // result.
        return result.asIterable().map { Issue(it, wikifyDescription = wikifyDescription ?: false, useGlobalLinks = false, shouldInclude = getShouldInclude(with)) }
    }

    /**
     * Searches across projects with no with set and no wikified descriptions.
     */
    @GET
    @Path("/search")
    fun getSearch(
        @QueryParam("filter") filter: String?,
        @QueryParam("after") after: Int?,
        @QueryParam("max") max: Int?,
        @QueryParam("updatedAfter") updatedAfter: Long?,
        @QueryParam("useImplicitSort") useImplicitSort: Boolean?
    ): IssueList {
        IsLoggedInSecurityConstraint.check()
        return getIssuesForSearch(filter, after, max, updatedAfter, null, useImplicitSort ?: false, false)
    }

    /**
     * Accepts the filter parameter repeated, and the number of filters decides the shape of the
     * response.
     */
    @GET
    fun get(
        @QueryParam("filter") filter: List<String>?,
        @QueryParam("after") after: Int?,
        @QueryParam("max") max: Int?,
        @QueryParam("updatedAfter") updatedAfter: Long?,
        @QueryParam("with") with: Set<String>?,
        @QueryParam("hierarchy") hierarchy: Boolean?,
        @QueryParam("useImplicitSort") useImplicitSort: Boolean?,
        @QueryParam("wikifyDescription") wikifyDescription: Boolean?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // Zero or one filter gives a flat IssueList. With filter=a&filter=b the else branch builds
        // two SearchResult entries, each paged on its own with the same after, max and
        // updatedAfter.
        return if ((filter?.size ?: 0) <= 1) {
            Response.ok().entity(getIssuesForSearch(filter?.firstOrNull(), after, max, updatedAfter, with, useImplicitSort ?: false, wikifyDescription
                ?: false)).build()
        } else {
            Response.ok().entity(SearchResultList(
                filter?.map { SearchResult(it, getFilteredIssues(null, it, after, max, updatedAfter, useImplicitSort ?: false), wikifyDescription
                    ?: false, getShouldInclude(with)) }
                    ?: emptyList()
            )).build()
        }
    }

    /**
     * Suggests completions and style ranges for a query being typed, optionally scoped to one
     * project.
     */
    @GET
    @Path("/intellisense")
    fun getIntellisense(
        @QueryParam("project") project: String?,
        @QueryParam("filter") filter: String?,
        @QueryParam("caret") caret: Int?,
        @QueryParam("optionsLimit") optionsLimit: Int?
    ): IntelliSense {
        val actualFilter = filter ?: ""
        // The caret defaults to the end of the text, so filter "state: op" with no caret gives
        // caret 9.
        val actualCaret = caret ?: actualFilter.length
        // Missing or non-positive limits become 15, so optionsLimit=0 yields 15 suggestions at
        // most.
        val actualLimit = if (optionsLimit != null && optionsLimit >= 1) optionsLimit else 15
        IsLoggedInSecurityConstraint.check()
        // listOfNotNull drops a null folder, so without a project both parser calls receive an
        // empty folder list.
        val folder = if (project != null) IssueFolders.findById(project) else null
        // The same Context instance is passed to suggest and to getStyleRanges.
        val context = Context()
        val items = parser.suggest(listOfNotNull(folder), actualFilter, context, actualCaret, actualLimit)
        // Recent queries of the logged-in user are matched against the same text and caret as the
        // parser suggestions.
        val recentSuggestions = recentSearchesContainer.suggestRecentQueries(xdLoggedInUser, actualFilter, actualCaret)
        val ranges = parser.getStyleRanges(listOfNotNull(folder), actualFilter, context)
        return IntelliSense(items, recentSuggestions, ranges)
    }

    /**
     * Answers 200 with an empty body once the transformer has resolved the issue id and the
     * logged-in check passes.
     */
    @GET
    @Path("/{issue}/exists")
    fun getIssueExists(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue
    ): Response {
        IsLoggedInSecurityConstraint.check()
        return Response.ok().build()
    }

    @GET
    @Path("/{issue}/attachment")
    fun getIssueAttachment(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue
    ): IssueAttachments {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Lists only the attachments that pass READ access for the current user.
        return IssueAttachments(issue.findAccessibleAttachments(Operation.READ).asIterable())
    }

    @GET
    @Path("/{issue}/attachment/{attachment}")
    fun getIssueAttachmentAttachment(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @PathParam("attachment") @Transformer("attachmentById") attachment: XdIssueAttachment
    ): IssueAttachment {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Needs READ on the issue and READ on this attachment in the context of the issue.
        issue.checkAccess(attachment, Operation.READ)
        return IssueAttachment(attachment)
    }

    @GET
    @Path("/{issue}/comment")
    fun getIssueComment(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @QueryParam("wikifyDescription") wikifyDescription: Boolean?
    ): List<Comment> {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Only accessible comments are mapped, and toList materializes them before the handler
        // returns.
        return issue.findAccessibleComments().map { Comment(it, wikifyDescription ?: false) }.asIterable().toList()
    }

    @GET
    @Path("/{issue}/link")
    fun getIssueLink(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue
    ): List<IssueLink> {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Only accessible links that are not drafts are returned.
        return issue.getAccessibleNonDraftLinks().map { IssueLink(it) }
    }

    @GET
    @Path("/{issue}/watcher")
    fun getIssueWatcher(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue
    ): WatchersList {
        IsLoggedInSecurityConstraint.check()
        // Watchers need the VIEW_WATCHERS operation rather than READ.
        issue.checkAccess(Operation.VIEW_WATCHERS)
        val watchers = WatchersCalculatorFactory.create(issue)
        watchers.getWatchers()
        return WatchersList(watchers)
    }

    @PUT
    @Path("/{issue}/link")
    @Consumes(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun putIssueLink(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        linkValue: LinkFieldValue
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // Hands the parsed link body to linkIssues and replies 200 with no body.
        linkIssues(issue, linkValue)
        return Response.ok().build()
    }

    /**
     * Creates an issue from query parameters plus any uploaded files of this request, and returns
     * it as IssueOld.
     */
    @POST
    fun post(
        @QueryParam("project") project: String,
        @QueryParam("assignee") assignee: String?,
        @QueryParam("summary") summary: String,
        @QueryParam("description") description: String?,
        @QueryParam("markdown") markdown: Boolean?,
        @QueryParam("priority") priority: String?,
        @QueryParam("type") type: String?,
        @QueryParam("subsystem") subsystem: String?,
        @QueryParam("state") state: String?,
        @QueryParam("affectsVersion") affectsVersion: String?,
        @QueryParam("fixedVersions") fixedVersions: String?,
        @QueryParam("disableNotifications") disableNotifications: Boolean?,
        @QueryParam("fixedInBuild") fixedInBuild: String?,
        @QueryParam("permittedGroup") permittedGroup: String?
    ): IssueOld {
        IsLoggedInSecurityConstraint.check()
        val issue = createIssue(project, assignee, summary, description, markdown, priority, type, subsystem, state, affectsVersion, fixedVersions, attachments, fixedInBuild, permittedGroup)
        // The marker is added only for disableNotifications=true and removed in finally, so it
        // never outlives this flush, even when flush throws.
        if (disableNotifications == true) silentApplyEventMarker.add()
        try {
            flush()
        } finally {
            if (disableNotifications == true) silentApplyEventMarker.remove()
        }
        return IssueOld(issue)
    }

    /**
     * Creates an issue exactly as post does, but replies 201 Created with a Location URI instead
     * of a body.
     */
    @PUT
    fun put(
        @QueryParam("project") project: String,
        @QueryParam("assignee") assignee: String?,
        @QueryParam("summary") summary: String,
        @QueryParam("description") description: String?,
        @QueryParam("markdown") markdown: Boolean?,
        @QueryParam("priority") priority: String?,
        @QueryParam("type") type: String?,
        @QueryParam("subsystem") subsystem: String?,
        @QueryParam("state") state: String?,
        @QueryParam("affectsVersion") affectsVersion: String?,
        @QueryParam("fixedVersions") fixedVersions: String?,
        @QueryParam("disableNotifications") disableNotifications: Boolean?,
        @QueryParam("fixedInBuild") fixedInBuild: String?,
        @QueryParam("permittedGroup") permittedGroup: String?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        val issue = createIssue(project, assignee, summary, description, markdown, priority, type, subsystem, state, affectsVersion, fixedVersions, attachments, fixedInBuild, permittedGroup)
        if (disableNotifications == true) silentApplyEventMarker.add()
        try {
            flush()
        } finally {
            if (disableNotifications == true) silentApplyEventMarker.remove()
        }
        // The Location URI is the REST path for issue with idReadable appended as one path
        // element, for example ending in issue/PRJ-12.
        return Response.created(UrlUtil.getRestPathUri("issue").addPathElements(issue.idReadable).addQueryParameters().toURI()).build()
    }

    /**
     * Read anew on each access. It is null when no current request is bound, and otherwise holds
     * the upload items of that request.
     */
    private val attachments: Iterable<DiskFileItem>?
        get() = if (BaseApplication.getRequest() != null) {
            FileUploadRequestProcessor.getFileItems()
        } else null

    /**
     * Updates summary, description and markdown flag of an existing issue after an UPDATE access
     * check.
     */
    @POST
    @Path("/{issue}")
    fun postIssue(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @QueryParam("summary") summary: String?,
        @QueryParam("description") description: String?,
        @QueryParam("markdown") markdown: Boolean?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.UPDATE)
        // Null or empty summaries are rejected before any field is changed, so a failed call
        // leaves the issue untouched.
        if (summary.isNullOrEmpty()) throw ConstraintsValidationException(UserConstraintValidationException("Summary can't be empty"))
        issue.summary = summary
        // Description and markdown change only when sent; an empty description string still
        // overwrites the stored one.
        if (description != null) issue.description = description
        if (markdown != null) issue.usesMarkdown = markdown
        flush()
        // Replies 200 with no body, typed as UTF-8 plain text.
        return Response.ok().type("${MediaType.TEXT_PLAIN_TYPE};charset=UTF-8").build()
    }

    /**
     * Adds one attachment decoded from a Base64 JSON body, created on behalf of authorLogin or of
     * the logged-in user when that login is empty.
     */
    @POST
    @Path("/{issue}/base64img")
    @Consumes("application/json")
    @Produces("application/json")
    fun postIssueBase64img(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @QueryParam("authorLogin") authorLogin: String?,
        data: Base64String
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // canCreateAttachment runs with a null created time here, unlike the multipart upload
        // handler.
        issue.canCreateAttachment(authorLogin, null)
        BaseApplication.setStartRequestProcessingTime(System.currentTimeMillis())
        val author = if (authorLogin.isNullOrEmpty()) xdLoggedInUser else XdUser.findUser(authorLogin)!!
        val principalManager = jetbrains.youtrack.core.security.principalManager
        // the attachment is created on behalf of the author
        val issueAttachment = try {
            // Setting the principal inside try makes the finally unset it even if the decode or
            // flush throws.
            principalManager.setTemporaryServerPrincipal(author.entity)
            val attachment = issue.attachmentFromBase64(data)
            // A null decode result adds nothing and skips the flush, and that null is passed on to
            // responseOnAttachIssue.
            if (attachment != null) {
                issue.addAttachment(attachment)
                flush()
            }
            attachment
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
        return responseOnAttachIssue(issueAttachment)
    }

    /**
     * Uploads multipart files as attachments, optionally visible only to the given group, group
     * ids or user ids, and optionally back-dated by created.
     */
    @POST
    @Path("/{issue}/attachment")
    fun postIssueAttachment(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @QueryParam("group") group: String?,
        @QueryParam("groupIds") groupIds: String?,
        @QueryParam("userIds") userIds: String?,
        @QueryParam("name") name: String?,
        @QueryParam("authorLogin") authorLogin: String?,
        @QueryParam("created") created: Long?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        issue.canCreateAttachment(authorLogin, created)
        BaseApplication.setStartRequestProcessingTime(System.currentTimeMillis())
        val user = if (authorLogin.isNullOrEmpty()) xdLoggedInUser else XdUser.findUser(authorLogin)
        // An empty authorLogin selects the logged-in user. An unknown login leaves user null and
        // ends in the BadRequestException below without touching the issue.
        if (user != null) {
            val principalManager = jetbrains.youtrack.core.security.principalManager
            // the attachment is created on behalf of the author
            val attachment = try {
                principalManager.setTemporaryServerPrincipal(user.entity)
                // Files come from the multipart items of this request and are attached under the
                // temporary principal, then flushed before the principal is unset.
                val fileItems = FileUploadRequestProcessor.getFileItems()
                val newAttachment = issue.attachFile(name, fileItems, group, groupIds, userIds, created)
                flush()
                newAttachment
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
            return responseOnAttachIssue(attachment)
        }
        throw BadRequestException("No user can be found by login [$authorLogin]")
    }

    /**
     * Deletes a comment; guests are refused even when logged in.
     */
    @DELETE
    @Path("/{issue}/comment/{comment}")
    fun deleteIssueCommentComment(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @PathParam("comment") @Transformer("commentById") comment: XdIssueComment,
        @QueryParam("permanently") permanently: Boolean
    ): Response {
        IsLoggedInSecurityConstraint.check()
        IsNotGuestSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        comment.checkAccess(Operation.DELETE)
        // A temporary delete needs only DELETE on the comment, while a permanent delete also needs
        // DELETE_NOT_OWN. With JAX-RS an absent permanently parameter binds to false.
        if (!permanently) comment.deleteTemporarily() else {
            comment.checkAccess(Operation.DELETE_NOT_OWN)
            comment.delete()
        }
        return Response.ok().build()
    }

    /**
     * Removes an attachment from the issue; guests are refused, and DELETE is checked on the
     * attachment in the context of the issue.
     */
    @DELETE
    @Path("/{issue}/attachment/{attachment}")
    fun deleteIssueAttachmentAttachment(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @PathParam("attachment") @Transformer("attachmentById") attachment: XdIssueAttachment
    ): Response {
        IsLoggedInSecurityConstraint.check()
        IsNotGuestSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        issue.checkAccess(attachment, Operation.DELETE)
        issue.removeAttachment(attachment)
        return Response.ok().build()
    }

    /**
     * Edits a comment's text and visibility from the request body after READ and UPDATE checks on
     * the comment.
     */
    @PUT
    @Path("/{issue}/comment/{comment}")
    fun putIssueCommentComment(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @PathParam("comment") @Transformer("commentById") comment: XdIssueComment,
        newComment: Comment?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        comment.checkAccess(Operation.READ)
        comment.checkAccess(Operation.UPDATE)
        // A missing body becomes a 400 response before anything is changed.
        if (newComment == null) throw BadRequestException("Comment content is missing")
        // A null text keeps the current text, so a body carrying only permittedGroup changes
        // visibility alone.
        newComment.text?.let { comment.text = it }
        if (newComment.permittedGroup != null) {
            // The named group is added to the comment's permitted groups, and groups already there
            // are kept.
            comment.permittedGroup.add(getGroupByName(newComment.permittedGroup!!))
        }
        // Saves through the current transient session instead of the flush helper used elsewhere.
        DnqUtils.getCurrentTransientSession().flush()
        return Response.ok().build()
    }

    /**
     * Returns one comment after READ checks on both the issue and the comment, optionally with
     * wikified text.
     */
    @GET
    @Path("/{issue}/comment/{comment}")
    fun getIssueCommentComment(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
        @PathParam("comment") @Transformer("commentById") comment: XdIssueComment,
        @QueryParam("wikifyDescription") wikifyDescription: Boolean?
    ): Comment {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        comment.checkAccess(Operation.READ)
        return Comment(comment, wikifyDescription ?: false)
    }

    /**
     * Marks the issue as deleted by setting its flag; the entity itself is kept.
     */
    @DELETE
    @Path("/{issue}")
    fun deleteIssue(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue
    ): Response {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.DELETE)
        issue.deleted = true
        return Response.ok().build()
    }

    @GET
    @Path("/{issue}/tags")
    fun getIssueTags(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue
    ): List<IssueTag> {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Tags are passed through the tag permission filter of watchFolderService before they are
        // mapped to beans.
        return watchFolderService.applyTagPermissions(issue.tags).asIterable().map { IssueTag(it) }
    }

    @GET
    @Path("/{issue}/descriptionWithRemovedMarkup")
    fun getIssueDescriptionWithRemovedMarkup(
        @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue
    ): String {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Strips markup from the description, reading it as markdown or the other markup according
        // to the issue's flag.
        return markupRenderFactory.createBuilder()
            .markdown(issue.usesMarkdown).removeMarkup(issue)
    }

    /**
     * Shared by getSearch and the single-filter branch of get. It passes no project, so the filter
     * alone limits the result before it is wrapped with the wikify and include options.
     */
    private fun getIssuesForSearch(filter: String?, after: Int?, max: Int?, updatedAfter: Long?, with: Set<String>?, useImplicitSort: Boolean, wikifyDescription: Boolean): IssueList {
        val result = getFilteredIssues(null, filter, after, max, updatedAfter, useImplicitSort)
        return IssueList(result.asIterable(), wikifyDescription, getShouldInclude(with))
    }

    companion object {
        /**
         * Static for Java callers through JvmStatic. It wraps the raw reporter and project
         * entities, creates the issue and returns its raw entity, with no logged-in or access
         * checks.
         */
        @Deprecated("only for old import")
        @JvmStatic fun createIssue(reporter: Entity, project: Entity): Entity {
            return XdIssue.new(reporter.toXd<XdUser>(), project.toXd<XdProject>()).entity
        }
    }
}
