package jetbrains.youtrack.persistent.tag

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/** The name of the tag by which a user watches issues. */
const val WATCH_TAG = "Star"

/** Puts the issue in the user's own watch tag, made on first use. */
fun watch(issue: XdIssue, user: XdUser) {
    val tag = XdIssueTag.filter { (it.owner eq user) and (it.name eq WATCH_TAG) }.firstOrNull() ?: XdIssueTag.new {
        name = WATCH_TAG
        owner = user
    }
    tag.issues.add(issue)
}
