/*
 * Guards REST operations on issues, comments and attachments by throwing ForbiddenException when
 * the logged-in user may not perform them. A handler calls the matching check before acting, and a
 * failed check aborts the request. Issue and comment checks defer to isAccessible for the given
 * operation. Attachment checks also bind the attachment to the issue it is reached through.
 */
package jetbrains.youtrack.rest.issue

import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueAttachment

fun XdIssue.checkAccess(operation: Operation) {
    if (!this.isAccessible(operation)) throw ForbiddenException("You have no access to ${operation.name.toLowerCase()} issue.")
}

fun XdIssue.checkAccess(attachment: XdIssueAttachment, operation: Operation) {
    if (!attachment.isAccessible(operation)) throw ForbiddenException("You don't have permissions to ${operation.name.toLowerCase()} this attachment")
    // This runs after the permission check, so an attachment the user may access is still refused
    // when it belongs to a different issue than the one in the request.
    if (attachment.issue != this) throw ForbiddenException("You can't access this attachment in context of wrong issue")
}

fun XdIssue.canCreateAttachment(authorLogin: String?, created: Long?) {
    if (!IssueAttachmentImpl.canCreateAttachment(this.entity)) {
        throw ForbiddenException("You have no access to attach files. ${Permission.CREATE_ATTACHMENT_ISSUE.humanizedName} permission is required")
    }
    // The safe call makes this true only for a non-empty login, so a null or empty login together
    // with a null creation time skips the admin check.
    if (authorLogin?.isNullOrEmpty() == false || created != null) {
        if (!xdLoggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)) {
            throw ForbiddenException("You have no access to manual setup of attachment author or creation date. ${Permission.ADMIN_UPDATE_APP.humanizedName} is required.")
        }
    }
}

fun XdIssueComment.checkAccess(operation: Operation) {
    if (!this.isAccessible(operation)) throw ForbiddenException("You don't have permissions to ${operation.name.toLowerCase()} this comment.")
}
