package jetbrains.charisma.persistent.issue

import jetbrains.youtrack.core.persistent.issue.XdIssue

/** Works out the watchers of an issue. */
class WatchersCalculator(val issue: XdIssue)

object WatchersCalculatorFactory {
    fun create(issue: XdIssue) = WatchersCalculator(issue)
}
