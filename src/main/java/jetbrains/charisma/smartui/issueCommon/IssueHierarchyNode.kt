package jetbrains.charisma.smartui.issueCommon

import jetbrains.exodus.entitystore.Entity

/** A node of an issue tree, such as an issue and its subtasks; a node may stand only as the context of a match. */
class IssueHierarchyNode(val issue: Entity?, private val matchesSearch: Boolean, val children: List<IssueHierarchyNode>) {
    fun notMatchesSearch() = !matchesSearch
}
