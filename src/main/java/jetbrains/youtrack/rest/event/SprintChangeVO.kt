/*
 * Reports a sprint link change as an XML sprintChange element that holds the identifiers of the
 * removed and added sprints, with the event passed on to ChangeVO.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event

@XmlRootElement(name = "sprintChange")
@XmlType(name = "SprintChange")
@XmlAccessorType(XmlAccessType.FIELD)
class SprintChangeVO(
    removedSprints: List<String>? = null,
    addedSprints: List<String>? = null,
    event: Event? = null
) : ChangeVO(event) {

  @XmlElement(name = "removed")
  val removed: List<String>

  @XmlElement(name = "added")
  val added: List<String>

  init {
    // Both lists must be non-null, and empty lists are kept as they are.
    removed = removedSprints!!
    added = addedSprints!!
  }
}
