/*
 * Provides the helpers behind the REST issue endpoints: filtered issue queries and counts, issue
 * creation with field values and attachments, issue linking, attachment responses, and visibility
 * limits on attachments. getFilteredIssues turns a filter string into a query, then narrows it by
 * update time, sorts it, applies the user's permissions and pages it. createIssue checks
 * permissions, creates the issue, and then passes each supplied field string through
 * processFieldValue. The attachment helpers give each attachment a unique name within its issue
 * and call getPermittedOptions to turn a group name, group ids and user ids into group and user
 * restrictions.
 */
package jetbrains.youtrack.rest.issue

import java.net.URI
import java.net.URISyntaxException
import javax.ws.rs.core.Response
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.predefined.SuppliedField
import jetbrains.charisma.customfields.predefined.issueAffectedVersions
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.customfields.predefined.issueFixBuild
import jetbrains.charisma.customfields.predefined.issueFixVersions
import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.charisma.customfields.predefined.issueState
import jetbrains.charisma.customfields.predefined.issueSubsystem
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.persistentFileService
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.Base64Attach
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation.UPDATE
import jetbrains.youtrack.core.security.Permission.CREATE_ATTACHMENT_ISSUE
import jetbrains.youtrack.core.security.Permission.CREATE_ISSUE
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.attachment.addAttachment
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.createSecurityErrorMessage
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.group.getGroupByName
import jetbrains.youtrack.rest.issue.beans.Base64String
import jetbrains.youtrack.rest.issue.beans.IssueAttachment
import jetbrains.youtrack.rest.issue.beans.LinkFieldValue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.ge
import kotlinx.dnq.query.query
import kotlinx.dnq.query.roughSize
import kotlinx.dnq.query.size
import kotlinx.dnq.query.take
import kotlinx.dnq.util.findById
import org.apache.commons.fileupload.disk.DiskFileItem
import org.apache.commons.io.FilenameUtils

/**
 * The steps run in a fixed order: parse, updated-after filter, sort, permission filter, drop,
 * take. Permissions are applied before paging, so offsets count only issues the user can see. For
 * example, with after=20, max=50 and maxExportItems=30, the first 20 visible issues are skipped
 * and at most 30 are returned. A null max means 10.
 */
fun getFilteredIssues(folder: XdIssueFolder?, filter: String?, after: Int?, max: Int?, updatedAfter: Long?, useImplicitSort: Boolean): XdQuery<XdIssue> {

    val me = xdLoggedInUser
    val context = Context()

    // A null folder gives the parser a null folder list, and a null filter is parsed as an empty
    // string.
    val parseResult: IParseResult = parser.parse(folder?.let { listOf(it) }, filter ?: "", context)
    return requestBuilderFactory.newRequestBuilder(parseResult, context).me(me).issues().let { query ->
        if (updatedAfter != null) {
            // Only issues whose updated timestamp is greater than or equal to updatedAfter are
            // kept.
            query.query(XdIssue::updated ge updatedAfter)
        } else {
            query
        }
    }.let {
        // The query is sorted when the caller asks for implicit sorting or when the parsed query
        // has its own sort clause. Otherwise the builder's order is kept.
        if (useImplicitSort || parseResultUtil.hasExplicitSort(parseResult, folder, false)) {
            parseResultUtil.sort(it, parseResult, context)
        } else {
            it
        }
    }.let {
        // The permission filter works on the raw entity iterable, so its result is wrapped back
        // into an XdIssue query.
        permissions.apply(me.entity, it.entityIterable).asQuery(XdIssue)
    }.let { issues ->
        if (after != null && after > -1) {
            issues.drop(after)
        } else {
            issues
        }
    }.take(Math.min(max ?: 10, xdApplicationMetaData.maxExportItems))
}

/**
 * Counts go through the secured request builder, without a folder. When sync is true the count is
 * taken directly on the query. Otherwise QueryOperations does the counting. Only an explicit
 * rough=false gives an exact count; null or true gives a rough one.
 */
fun getFilteredCount(filter: String?, rough: Boolean?, sync: Boolean?): Int {
    val context = Context()
    val parseResult = parser.parse(null, filter, context)
    val issues = requestBuilderFactory.newRequestBuilder(parseResult, context).secure().issues()
    return if (sync == true) {
        (if (rough != false) issues.roughSize() else issues.size())
    } else {
        (if (rough != false) QueryOperations.roughCount(issues.entityIterable) else QueryOperations.count(issues.entityIterable))
    }
}

/**
 * Builds a case-insensitive membership test. For with={"Comments"}, "comments" gives true and
 * "links" gives false. A null or empty set yields a predicate that accepts every name.
 */
fun getShouldInclude(with: Set<String>?): (String) -> Boolean {
    return if (with != null && !with.isEmpty()) {
        val keys = with.map { it.toLowerCase() }.distinct()
        val shouldInclude = { it: String -> keys.contains(it.toLowerCase()) }
        shouldInclude
    } else {
        { _: String -> true }
    }
}

/**
 * The role in linkValue decides the direction. If it equals the prototype's sourceToTarget name,
 * this issue is the source. If it equals targetToSource, this issue is the target. If both names
 * equal the role, sourceToTarget wins. Any other role raises BadRequestException.
 */
fun linkIssues(issue: XdIssue, linkValue: LinkFieldValue) {
    val linkTo = XdIssue.findById(linkValue.value)
    assertExist("Target issue not found", linkTo, "target issue", true)

    val prototype = XdIssueLinkPrototype.find(linkValue.type)
    assertExist("Issue link prototype not found", prototype, "issue link prototype", true)
    val (source, target) = if (prototype!!.sourceToTarget == linkValue.role) {
        issue to linkTo
    } else if (prototype.targetToSource == linkValue.role) {
        linkTo to issue;
    } else {
        throw BadRequestException("Link field role not found")
    }

    prototype.link(source, target)
}

fun createIssue(project: String,
                assignee: String?,
                summary: String,
                description: String?,
                markdown: Boolean?,
                priority: String?,
                type: String?,
                subsystem: String?,
                state: String?,
                affectsVersion: String?,
                fixedVersions: String?,
                attachments: Iterable<DiskFileItem>?,
                fixedInBuild: String?,
                permittedGroup: String?): XdIssue {

    // A missing project and a missing create permission produce the same ForbiddenException,
    // naming the project key.
    val p = XdProject.findByKey(project)
    if (p == null || !xdLoggedInUser.hasPermissionInProject(CREATE_ISSUE, p)) {
        throw ForbiddenException(createSecurityErrorMessage(CREATE_ISSUE) + ", or project [$project] does not exist.")
    }

    // The attachment permission is checked only when attachments are non-empty, and before the
    // issue is created, so a refusal creates nothing.
    if (attachments != null && attachments.isNotEmpty() && !xdLoggedInUser.hasPermissionInProject(CREATE_ATTACHMENT_ISSUE, p)) {
        throw ForbiddenException(createSecurityErrorMessage(CREATE_ATTACHMENT_ISSUE))
    }
    val i = XdIssue.new(xdLoggedInUser, p) {
        this.summary = summary
        this.description = description
        // Markdown is on unless the caller explicitly passes false.
        this.usesMarkdown = markdown ?: true
    }

    // An unknown user login resolves to an empty value list, which is then set on the assignee
    // field.
    i.processFieldValue(issueAssignee, assignee) { listOfNotNull(XdUser.findUser(it)) }
    i.processFieldValue(issuePriority, priority) { listOfNotNull(IssuePriorityService.parsePriorityValue(p.entity, it)) }
    // Type, subsystem and state have no resolver, so their raw strings go to setValueString.
    i.processFieldValue(issueType, type)
    i.processFieldValue(issueSubsystem, subsystem)
    i.processFieldValue(issueState, state)
    // Version strings are comma-separated and parsed against this issue's project field by
    // parseVersion.
    i.processFieldValue(issueAffectedVersions, affectsVersion) { parseVersion(issueAffectedVersions.getProjectField(project = i.project), affectsVersion) }
    i.processFieldValue(issueFixVersions, fixedVersions) { parseVersion(issueFixVersions.getProjectField(project = i.project), fixedVersions) }

    // Fix build is set as a plain string if the field accepts it. Otherwise, for a bundle field
    // whose bundle the user may update, the element is found or created. A
    // ConstraintsValidationException leaves the build unset without failing the issue creation.
    if (fixedInBuild != null && fixedInBuild.isNotEmpty()) {
        try {
            issueFixBuild.getProjectField(project = i.project)?.let { pcf ->
                if (pcf.canSetValueString(fixedInBuild)) {
                    pcf.setValueString(i, fixedInBuild)
                } else if (pcf is XdBundleProjectCustomField && pcf.bundle.isAccessible(UPDATE)) {
                    val newValue = pcf.bundle.findOrCreateElement(fixedInBuild)
                    pcf.prototype.setValues(i, listOf(newValue))
                }
            }

        } catch(ex: ConstraintsValidationException) {
            // an invalid fix build value is skipped
        }
    }

    // Attachments are added only after all field values are set, and they keep the names the files
    // arrived with.
    attachments?.forEach { i.addAttachment(XdIssueAttachment.new(it)) }

    if (permittedGroup != null) {
        i.permittedGroup.add(getGroupByName(permittedGroup))
    }

    return i
}

// Blank values and fields the user can't update are skipped
private fun XdIssue.processFieldValue(field: SuppliedField, value: String?, getValues: ((String) -> Iterable<Any?>)? = null) {
    // A null or whitespace-only value leaves the field untouched, as does a field that is not
    // attached to the project. With no resolver, the string is set directly. With a resolver, its
    // list is set, even when the list is empty.
    if (value != null) {
        if (value.trim().isEmpty()) {
            return
        }

        val projectField = field.getProjectField(project) ?: return
        if (!projectField.isAccessibleInIssue(UPDATE, this@processFieldValue)) {
            return
        }
        if (getValues == null) {
            projectField.setValueString(this@processFieldValue, value)
        } else {
            projectField.prototype.setValues(this@processFieldValue, getValues(value))
        }
    }
}

/**
 * Splits on commas without trimming and keeps only tokens the field accepts as strings. For
 * example, "1.0,2.0" gives the tokens "1.0" and "2.0". A null field or a null string gives an
 * empty list.
 */
fun parseVersion(pcf: XdProjectCustomField?, versions: String?): List<Any> {
    if (pcf == null || versions == null) {
        return emptyList()
    }
    return versions.split(",").mapNotNull {
        if (pcf.canSetValueString(it))
            pcf.createValueFromString(it)
        else
            null
    }
}


@Throws(RuntimeException::class)
fun responseOnAttachIssue(issueAttachment: XdIssueAttachment?): Response {
    val response: Response
    if (issueAttachment != null) {
        try {
            response = Response.created(URI(persistentFileService.urlOf(issueAttachment, null, null, false))).entity(IssueAttachment(issueAttachment)).build()
        } catch (e: URISyntaxException) {
            throw RuntimeException(e)
        }

    } else {
        response = Response.noContent().build()
    }
    return response
}

/**
 * Returns null if the Base64 payload cannot be decoded or no attachment is created. The attachment
 * is named and restricted here, but it is not added to the issue.
 */
fun XdIssue.attachmentFromBase64(obj: Base64String): XdIssueAttachment? {
    return Base64Attach.createFromString(obj.value)?.let { base64Attach ->
        XdIssueAttachment.new(base64Attach)?.apply {
            if (obj.name.isNullOrEmpty()) {
                // derive the extension from the mime type, e.g. "image/png" -> "png"
                val extension = FilenameUtils.getExtension(mimeType!!.replace(Regex("/"), ".")).let {
                    if (it.isNullOrEmpty()) {
                        FilenameUtils.getExtension(obj.name)
                    } else {
                        it
                    }
                }
                val baseName = FilenameUtils.getBaseName(obj.name.orEmpty())

                // The name is made unique among this issue's attachments.
                name = this@attachmentFromBase64.getUniqueAttachmentName(baseName, extension)
            } else {
                name = obj.name!!
            }

            // Restrictions are applied only when at least one of the group, group ids or user ids
            // is given.
            if (!obj.group.isNullOrEmpty() || !obj.userIds.isNullOrEmpty() || !obj.groupIds.isNullOrEmpty()) {
                val (permittedGroups, permittedUsers) = getPermittedOptions(obj.group, obj.groupIds, obj.userIds, "group")

                this.permittedGroup.addAll(permittedGroups)
                this.permittedUser.addAll(permittedUsers)
            }

            // A supplied creation time overrides the one set when the attachment was created.
            obj.created?.let {
                this.created = it
            }
        }
    }
}

/**
 * All files get the same requested name and restrictions. Each attachment is added to the issue
 * before the next one is set up. The last attachment is returned, or null when files is empty.
 */
fun XdIssue.attachFile(name: String?, files: Iterable<DiskFileItem>, group: String?, groupIds: String?, userIds: String?, created: Long?): XdIssueAttachment? {
    return files.map { XdIssueAttachment.new(it) }.let { newAttachments ->
        newAttachments.forEach { attachment ->
            attachment.setupAttachmentProperties(this@attachFile, name, group, groupIds, userIds, created)
            this@attachFile.addAttachment(attachment)
        }
        newAttachments.lastOrNull()
    }
}

fun XdIssueAttachment.setupAttachmentProperties(issue: XdIssue, name: String?, group: String?, groupIds: String?, userIds:
String?, created: Long?) {
    // The attachment's own extension is preferred, and the extension of the given name is the
    // fallback. For example, "report.pdf" on an attachment with no extension gives the base
    // "report" and the extension "pdf", which are then made unique in the issue.
    if (name != null && name.isNotEmpty()) {
        val extension = this.extension.let {
            if (it.isNullOrEmpty()) {
                FilenameUtils.getExtension(name)
            } else {
                this.extension
            }
        }

        val baseName = FilenameUtils.getBaseName(name)

        val attachmentName = issue.getUniqueAttachmentName(baseName, extension)

        withName(attachmentName)
    }

    // This always runs. With no group, group ids or user ids, both lists are empty and nothing is
    // added.
    val (permittedGroups, permittedUsers) = getPermittedOptions(group, groupIds, userIds, "group")

    permittedGroup.addAll(permittedGroups)
    permittedUser.addAll(permittedUsers)

    if (created != null) {
        this.created = created
    }
}

/**
 * A named group that exists and is not the all-users group takes precedence: it is returned alone,
 * and the ids are ignored. Otherwise the comma-separated group and user ids are each resolved with
 * findById.
 */
fun getPermittedOptions(groupName: String?, groupIds: String?, userIds: String?,
                                groupParameterName: String): Pair<Iterable<XdUserGroup>, Iterable<XdUser>> {

    if (groupName != null && groupName.isNotEmpty()) {
        val group = XdUserGroup.find(groupName)
        isRequired(groupParameterName, group)
        if (group != null && !group.allUsersGroup) {
            return listOf(group) to emptyList<XdUser>()
        }
    }

    val userGroups = if (groupIds != null && groupIds.isNotEmpty()) {
        groupIds.split(',').map { XdUserGroup.findById(it) }
    } else {
        emptyList<XdUserGroup>()
    }

    val users = if (userIds != null && userIds.isNotEmpty()) {
        userIds.split(',').map { XdUser.findById(it) }
    } else {
        emptyList<XdUser>()
    }

    // no users and only all-users groups means no restriction at all
    if (users.isEmpty() && userGroups.all { it.allUsersGroup }) {
        return emptyList<XdUserGroup>() to emptyList<XdUser>()
    }

    return userGroups to users
}
