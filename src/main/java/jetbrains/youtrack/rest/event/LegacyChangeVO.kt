/*
 * Serializes a change event as a legacy element whose removed and added lists are taken as given,
 * with no conversion.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.api.events.Event

@XmlRootElement(name = "legacy")
@XmlType(name = "LegacyChange")
@XmlAccessorType(XmlAccessType.FIELD)
class LegacyChangeVO(removedValues: MutableList<String>? = null, addedValues: MutableList<String>? = null, event: Event? = null) : ChangeVO(event) {
    @XmlElement(name = "removed")
    val removed: MutableList<String> = removedValues!!

    @XmlElement(name = "added")
    val added: MutableList<String> = addedValues!!
}
