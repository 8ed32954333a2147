/*
 * Builds an XML-serializable tree that mirrors an IssueHierarchyNode, recursively converting each
 * node's issue and its children with the same rendering options, so child nodes nest under a
 * "children" wrapper.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode
import jetbrains.youtrack.core.persistent.issue.XdIssue

import kotlinx.dnq.toXd

@XmlRootElement(name = "node")
@XmlType(name = "HierarchyNode")
@XmlAccessorType(XmlAccessType.FIELD)
class HierarchyNode() {
    @XmlElement(name = "issue")
    var issue: Issue? = null

    @XmlElement(name = "matchSearch")
    var matchSearch = true

    /**
     * Only the secondary constructor assigns this; after the no-arg constructor alone, reading it
     * throws.
     */
    @XmlElementWrapper(name = "children")
    @XmlElement(name = "child")
    lateinit var child: List<HierarchyNode>

    constructor(node: IssueHierarchyNode,
                wikify: Boolean,
                globalLinks: Boolean,
                shouldIncludeField: (String) -> Boolean) : this() {
        // Stays null when the source node carries no issue.
        issue = node.issue?.let { Issue(it.toXd<XdIssue>(), wikify, globalLinks, shouldIncludeField) }
        // Stores the inverse of notMatchesSearch.
        matchSearch = !node.notMatchesSearch()
        child = node.children.map { HierarchyNode(it, wikify, globalLinks, shouldIncludeField) }
    }
}
