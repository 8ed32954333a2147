/*
 * Reports a permitted-group change as XML, mapping the event's removed and added links to old and
 * new group names that JAXB reads straight from the fields.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.persistent.user.XdUserGroup

import kotlinx.dnq.toXd

@XmlRootElement(name = "permittedGroup")
@XmlType(name = "PermittedGroupChange")
@XmlAccessorType(XmlAccessType.FIELD)
class PermittedGroupChangeVO(
        event: Event? = null
) : ChangeVO(event) {

  @XmlElement(name = "oldValue")
  val oldValue: String?

  @XmlElement(name = "newValue")
  val newValue: String?

  init {
    // Only the first removed link is read, and with none oldValue stays null; a null event throws
    // at this line.
    oldValue = event!!.removedLinks.firstOrNull()?.toXd<XdUserGroup>()?.name
    newValue = event.addedLinks.firstOrNull()?.toXd<XdUserGroup>()?.name
  }
}
