/*
 * Reduces an XdProject to two attributes, name and shortName, on a <project> element; the
 * no-argument constructor for JAXB leaves both null.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.persistent.issue.XdProject

@XmlRootElement(name = "project")
@XmlType(name = "ProjectShort")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectShort() {

  @XmlAttribute(name = "name")
  public var name: String? = null

  @XmlAttribute(name = "shortName")
  public var shortName: String? = null

  /**
   * Copies with no checks, and a null value leaves its attribute out of the XML.
   */
  public constructor(project: XdProject) : this() {
    name = project.name
    shortName = project.shortName
  }

}
