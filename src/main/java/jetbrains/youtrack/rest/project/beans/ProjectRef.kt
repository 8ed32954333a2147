/*
 * Refers to a project by its short name and is written as a <project> element with only id and url
 * attributes.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.rest.project.getProjectUrl

@XmlRootElement(name = "project")
@XmlType(name = "ProjectRef")
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectRef() {

  /**
   * Both fields are lateinit, so reading one before the String constructor or JAXB sets it throws
   * UninitializedPropertyAccessException.
   */
  @XmlAttribute(name = "id")
  public lateinit var id: String

  @XmlAttribute(name = "url")
  public lateinit var url: String

  public constructor(shortName: String) : this() {
    id = shortName
    url = getProjectUrl(shortName).toString()
  }

}
