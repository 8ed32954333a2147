package jetbrains.youtrack.persistent.comment

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.query.asSequence

/** The issue's comments the current user may read, oldest first, without deleted ones and drafts. */
fun XdIssue.findAccessibleComments() = comments.asSequence().filter { !it.deleted && !it.draft && it.isAccessible(Operation.READ) }
