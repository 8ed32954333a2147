package jetbrains.charisma.links.persistent

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

/** One link, from its source to its target. */
class LinkSourceTarget(val source: XdIssue, val target: XdIssue, val type: XdIssueLinkPrototype)
