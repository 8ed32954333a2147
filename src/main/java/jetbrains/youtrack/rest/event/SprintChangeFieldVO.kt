/*
 * Describes a sprint change in the compatible field format, as a field named sprint whose oldValue
 * and newValue elements list the removed and added sprints.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.rest.issue.beans.SprintFieldValue

@XmlRootElement(name = "field")
@XmlType(name = "SprintChangeField")
class SprintChangeFieldVO(
    removedSprints: List<SprintFieldValue>? = null,
    addedSprints: List<SprintFieldValue>? = null
) : CompatibleFieldVO("sprint") {

  @XmlElement(name = "oldValue")
  val oldValue: List<SprintFieldValue>

  @XmlElement(name = "newValue")
  val newValue: List<SprintFieldValue>

  init {
    // Both lists are required, and a null list throws.
    oldValue = removedSprints!!
    newValue = addedSprints!!
  }
}
