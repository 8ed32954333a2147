package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp

class XdIssueComment(entity: Entity) : XdVisibilityEntity(entity) {
    companion object : XdEntityType<XdIssueComment>() {
        fun new(text: String, issue: XdIssue, author: XdUser) = new {
            this.text = text
            this.issue = issue
            this.author = author
            created = System.currentTimeMillis()
        }
    }

    var text by xdBlobStringProp()
    var issue: XdIssue by xdLink0_1()
    var author: XdUser by xdLink0_1()
    var created by xdLongProp()
    var updated by xdLongProp()
    var usesMarkdown by xdBooleanProp()
    /** Deleted for now: it can be restored. */
    var deleted by xdBooleanProp()
    /** A comment being written, which only its author sees. */
    var draft by xdBooleanProp()

    fun deleteTemporarily() {
        deleted = true
    }

    /** The issue must be readable too. */
    fun isAccessible(operation: Operation) =
        issue.isAccessible(Operation.READ) && isAccessible(operation, issue.project, author, Permission.CREATE_ISSUE)

    override fun beforeFlush() {
        updated = System.currentTimeMillis()
    }
}

/** The files attached to the comment. */
val XdIssueComment.attachments: XdQuery<XdIssueAttachment> get() = XdMutableQuery(entity, "attachments")

/** The user's draft comment on the issue, or null. */
fun XdUser.getDraftComment(issue: XdIssue) = issue.comments.asSequence().firstOrNull { it.draft && it.author == this }
