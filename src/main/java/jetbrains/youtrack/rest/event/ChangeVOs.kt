/*
 * Models the XML of the changes that issue events make. ChangeVO and its subclasses give a change
 * by the member it changed. CompatibleFieldVO and its subclasses give the compatible form, a field
 * element with a name attribute and old and new values. XmlSeeAlso on CompatibleFieldVO names its
 * subclasses, so JAXB knows them when a value is typed only as the base class.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAnyElement
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.toXd

/**
 * One change an event made, by the member it changed.
 */
@XmlType(name = "Change")
@XmlAccessorType(XmlAccessType.FIELD)
open class ChangeVO(event: Event? = null) {
    /**
     * This is the event's memberName. It is null when the object is built with no event.
     */
    @XmlAttribute(name = "member")
    var member: String? = event?.memberName
}

/**
 * One field of a change in the compatible form: `<field name="...">`.
 */
@XmlType(name = "CompatibleField")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(SingleCompatibleFieldVO::class, ChangeFieldVO::class, LinkChangeFieldVO::class, SprintChangeFieldVO::class, AttachmentChangeFieldVO::class)
open class CompatibleFieldVO(name: String? = null) {
    /**
     * AttachmentChangeFieldVO fixes the name to attachments, while ChangeFieldVO takes it from its
     * caller.
     */
    @XmlAttribute(name = "name")
    var name: String? = name
}

/**
 * A field's values before and after a change, one element each.
 */
@XmlRootElement(name = "field")
@XmlType(name = "ChangeField")
class ChangeFieldVO(name: String? = null, oldValue: List<String?> = emptyList(), newValue: List<String?> = emptyList()) : CompatibleFieldVO(name) {
    /**
     * Each string in the list becomes its own oldValue element, so a field with two old values
     * writes two of them.
     */
    @XmlElement(name = "oldValue")
    var oldValue: List<String?> = oldValue

    /**
     * New values follow the same rule: one newValue element for each string.
     */
    @XmlElement(name = "newValue")
    var newValue: List<String?> = newValue
}

/**
 * The names of the attachments an event removed and added.
 */
@XmlRootElement(name = "field")
@XmlType(name = "AttachmentChangeField")
class AttachmentChangeFieldVO(event: Event? = null) : CompatibleFieldVO("attachments") {
    /**
     * toXd reads each removed link as an XdIssueAttachment, so the event's links have to be
     * attachments. Each link is given by its name.
     */
    @XmlElement(name = "oldValue")
    var oldValue: List<String>? = event?.removedLinks?.map { it.toXd<XdIssueAttachment>().name }

    /**
     * Added links are read the same way and give the names written as newValue.
     */
    @XmlElement(name = "newValue")
    var newValue: List<String>? = event?.addedLinks?.map { it.toXd<XdIssueAttachment>().name }
}

/**
 * Gives the same names of removed and added attachments as AttachmentChangeFieldVO, but as removed
 * and added elements under an attachments element with ChangeVO's member attribute.
 */
@XmlRootElement(name = "attachments")
@XmlType(name = "AttachmentChange")
class AttachmentChangeVO(event: Event? = null) : ChangeVO(event) {
    /**
     * This list is null without an event, and then no removed elements are written.
     */
    @XmlElement(name = "removed")
    var removed: List<String>? = event?.removedLinks?.map { it.toXd<XdIssueAttachment>().name }

    @XmlElement(name = "added")
    var added: List<String>? = event?.addedLinks?.map { it.toXd<XdIssueAttachment>().name }
}

/**
 * A custom field's values removed and added: beans of users, groups and bundle values, or their presentations.
 */
@XmlRootElement(name = "customField")
@XmlType(name = "CustomFieldChange")
class CustomFieldChangeVO(removed: List<Any?> = emptyList(), added: List<Any?> = emptyList(),
                          prototype: XdAbstractCustomFieldPrototype? = null, event: Event? = null) : ChangeVO(event) {
    /**
     * The prototype's presentation names the field. Without a prototype, the attribute is left
     * out.
     */
    @XmlAttribute(name = "name")
    var name: String? = prototype?.presentation

    /**
     * With XmlAnyElement(lax = true), each entry is written as its own element inside the removed
     * wrapper, so beans of different classes can share the list. When reading, elements JAXB knows
     * become beans and the others stay DOM elements.
     */
    @XmlElementWrapper(name = "removed")
    @XmlAnyElement(lax = true)
    var removed: List<Any?> = removed

    /**
     * These entries are handled the same way as removed, inside an added wrapper.
     */
    @XmlElementWrapper(name = "added")
    @XmlAnyElement(lax = true)
    var added: List<Any?> = added
}
