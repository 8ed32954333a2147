/*
 * Serializes a link change event as removed and added lists of the linked entities' id strings.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.api.events.Event

@XmlRootElement(name = "linkChange")
@XmlType(name = "LinkChange")
@XmlAccessorType(XmlAccessType.FIELD)
class LinkChangeVO(event: Event? = null) : ChangeVO(event) {
    /**
     * Requires an event despite the null default, since event!! throws without one.
     */
    @XmlElement(name = "removed")
    val removed: List<String> = event!!.getRemovedLinks().map { it.toIdString() }

    @XmlElement(name = "added")
    val added: List<String> = event!!.getAddedLinks().map { it.toIdString() }
}
