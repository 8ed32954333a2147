/*
 * Issue-level attachment helpers: adding links to the issue, lookup filters by each attachment's
 * own access check, and removal deletes the attachment with its stored content.
 */
package jetbrains.youtrack.persistent.attachment

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.query.filter

fun XdIssue.addAttachment(attachment: XdIssueAttachment) = attachments.add(attachment)

fun XdIssue.findAccessibleAttachments(operation: Operation) = attachments.filter { it.isAccessible(operation) }

fun XdIssue.removeAttachment(attachment: XdIssueAttachment) = attachment.delete()
