package jetbrains.charisma.persistent.link

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

/** A link of the type seen from one issue to another: outward when the first is the source. */
class Link(val type: XdIssueLinkPrototype, val from: XdIssue, val to: XdIssue, val outward: Boolean) {
    /** How the first issue relates to the other, such as "depends on". */
    val role: String get() = if (outward || !type.directed) type.sourceToTarget else type.targetToSource ?: type.sourceToTarget
}
