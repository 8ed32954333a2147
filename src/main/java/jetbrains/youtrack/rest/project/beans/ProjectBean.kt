/*
 * Describes an XdProject as a <project> element whose data are all attributes: name, id,
 * description, the archived flag and the leader's login. Only the XdProject constructor fills
 * these; the no-argument one is for JAXB.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.leader

@XmlRootElement(name = "project")
@XmlType(name = "ProjectBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectBean() {

  @XmlAttribute(name = "name")
  public var name: String? = null

  @XmlAttribute(name = "id")
  public var id: String? = null

  @XmlAttribute(name = "description")
  public var description: String? = null

  /**
   * This is a non-null Boolean rather than a nullable one, so the attribute is always written, as
   * false when nothing was copied.
   */
  @XmlAttribute(name = "archived")
  public var archived: Boolean = false

  @XmlAttribute(name = "lead")
  public var lead: String? = null

  @XmlAttribute(name = "startingNumber")
  public var startingNumber: String? = null

  public constructor(project: XdProject) : this() {
    name = project.name
    // The id attribute takes the project's short name, not a separate identifier.
    id = project.shortName
    description = project.description
    archived = project.archived
    lead = project.leader.login
  }

}
