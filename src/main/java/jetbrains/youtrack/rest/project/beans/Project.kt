/*
 * Copies an XdProject's versions string, name, short name and description, plus three lists
 * (subsystems, assignee logins and assignee full names), into a JAXB bean written as a <project>
 * element. The scalar values become attributes. Each list is written inside its own wrapper
 * element with <sub> items. The no-argument constructor exists for JAXB and leaves every field
 * null.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.rest.project.getAssigneeFullNames
import jetbrains.youtrack.rest.project.getAssigneeLogins
import jetbrains.youtrack.rest.project.getSubsystems
import jetbrains.youtrack.rest.project.getVersions

@XmlRootElement(name = "project")
@XmlType(name = "Project")
@XmlAccessorType(XmlAccessType.FIELD)
public class Project() {

  @XmlAttribute(name = "versions")
  public var versions: String? = null

  @XmlAttribute(name = "name")
  public var name: String? = null

  @XmlAttribute(name = "shortName")
  public var shortName: String? = null

  @XmlAttribute(name = "description")
  public var description: String? = null

  /**
   * A null list leaves out the wrapper element, while an empty list still writes an empty
   * <subsystems/> wrapper; the same holds for both assignee lists.
   */
  @XmlElementWrapper(name = "subsystems")
  @XmlElement(name = "sub")
  public var subsystems: List<Sub>? = null

  @XmlElementWrapper(name = "assigneesLogin")
  @XmlElement(name = "sub")
  public var assigneeLogins: List<Sub>? = null

  @XmlElementWrapper(name = "assigneesFullName")
  @XmlElement(name = "sub")
  public var assigneeFullNames: List<Sub>? = null

  /**
   * Values come from the project's own properties and the imported extension helpers, with no
   * checks or conversions here.
   */
  public constructor(project: XdProject) : this() {
    versions = project.getVersions()
    name = project.name
    shortName = project.shortName
    description = project.description
    subsystems = project.getSubsystems()
    assigneeLogins = project.getAssigneeLogins()
    assigneeFullNames = project.getAssigneeFullNames()
  }

}
