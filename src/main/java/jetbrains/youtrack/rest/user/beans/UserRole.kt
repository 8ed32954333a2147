/*
 * Describes a named role as an XML `userRole` element whose projects are listed inside a
 * `projects` wrapper as `projectRef` entries built from persistent projects.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.rest.project.beans.ProjectRef

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "userRole")
@XmlType(name = "UserRole")
class UserRole {

  @XmlAttribute(name = "name")
  lateinit var name: String

  @XmlElementWrapper(name = "projects")
  @XmlElement(name = "projectRef")
  var projectRef: List<ProjectRef>? = null

  constructor()

  constructor(roleName: String, projects: Iterable<XdProject>) : this() {
    this.name = roleName
    // Projects are sorted by name but referenced by shortName. For example, projects named Beta
    // (BE) and Alpha (AL) are emitted as AL then BE, whatever the input order.
    this.projectRef = projects.sortedBy { it.name }.map { ProjectRef(it.shortName) }
  }

}
