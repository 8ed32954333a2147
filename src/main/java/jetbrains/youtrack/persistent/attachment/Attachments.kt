package jetbrains.youtrack.persistent.attachment

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment

fun XdIssue.addAttachment(attachment: XdIssueAttachment) = attachments.add(attachment)
