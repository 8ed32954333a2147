/*
 * Maps a sprint change to an XML "field" element that holds the old and new sprint value lists.
 * JAXB reads these directly from the fields because the class uses FIELD access.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.rest.issue.beans.SprintFieldValue

@XmlRootElement(name = "field")
@XmlType(name = "SprintChangeField")
@XmlAccessorType(XmlAccessType.FIELD)
class SprintChangeField(): CompatibleFieldVO("sprint") {

  @XmlElement(name = "oldValue")
  lateinit var oldValue: List<SprintFieldValue>

  @XmlElement(name = "newValue")
  lateinit var newValue: List<SprintFieldValue>

  /**
   * Sets both lists. The no-argument constructor leaves them unset, so reading either one before
   * it is assigned throws.
   */
  constructor(oldValue: List<SprintFieldValue>, newValue: List<SprintFieldValue>):
    this() {
    this.oldValue = oldValue
    this.newValue = newValue
  }

}
