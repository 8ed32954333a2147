package jetbrains.charisma.persistent.issue

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.tag.WATCH_TAG
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

/** Works out the watchers of an issue. */
class WatchersCalculator(val issue: XdIssue) {
    /** The logins of the users whose watch tag holds the issue. */
    fun getWatchers(): List<String> = XdIssueTag.filter { it.name eq WATCH_TAG }.asSequence()
        .filter { issue in it.issues.toList() }.map { it.owner.login }.distinct().toList()
}

object WatchersCalculatorFactory {
    fun create(issue: XdIssue) = WatchersCalculator(issue)
}
