/*
 * Wraps issues in an <issues> XML root with one <issue> child per IssueOld, built from each
 * XdIssue; JAXB uses the no-argument constructor to create an instance.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.rest.issue.beans.IssueOld

@XmlRootElement(name = "issues")
@XmlType(name = "IssueOldList")
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueOldList() {

  @XmlElement(name = "issue")
  public var issue: List<IssueOld> = emptyList()

  public constructor(issues: Iterable<XdIssue>) : this() {
    // Converts every issue at once, keeping iteration order; an empty input gives a root with no
    // <issue> children.
    issue = issues.map { IssueOld(it) }
  }

}
