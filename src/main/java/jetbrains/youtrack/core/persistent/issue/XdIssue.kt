package jetbrains.youtrack.core.persistent.issue

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.IssueImpl
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp

class XdIssue(entity: Entity) : XdVisibilityEntity(entity) {
    companion object : XdEntityType<XdIssue>() {
        /** A new issue of the project, numbered after its last one. */
        fun new(reporter: XdUser, project: XdProject, init: XdIssue.() -> Unit = {}) = new {
            this.project = project
            this.reporter = reporter
            numberInProject = ++project.lastIssueNumber
            created = System.currentTimeMillis()
            init()
        }

        fun naturalWrap(entity: Entity) = wrap(entity)
    }

    var project: XdProject by xdLink0_1()
    var numberInProject by xdLongProp()
    var summary by xdRequiredStringProp()
    var description by xdBlobStringProp()
    var usesMarkdown by xdBooleanProp()
    var reporter: XdUser by xdLink0_1()
    var created by xdLongProp()
    var updated by xdLongProp()
    var updatedBy: XdUser? by xdLink0_1()
    /** When the issue got a resolved state; null while its state is unresolved. */
    var resolved by xdNullableLongProp()
    var deleted by xdBooleanProp()
    /** An issue being written, which no one else sees yet. */
    var isDraft by xdBooleanProp()
    val voters by xdLink0_N<XdUser>()
    val attachments by xdChildren0_N<XdIssueAttachment>("issue")
    val comments by xdChildren0_N<XdIssueComment>("issue")

    /** The id people use, such as "ABC-12". */
    val idReadable get() = "${project.shortName}-$numberInProject"

    fun isAccessible(operation: Operation) = isAccessible(operation, project, reporter, Permission.CREATE_ISSUE)

    /** A change is made by the current user, now; imports keep what they set. */
    override fun beforeFlush() {
        if (!IssueImpl.isUpdateEnabled) return
        updated = System.currentTimeMillis()
        updatedBy = xdLoggedInUser
    }

    /** Deletes the issue with its comments and attachments. */
    override fun delete() {
        (comments.toList() + attachments.toList()).forEach { it.delete() }
        super.delete()
    }
}
