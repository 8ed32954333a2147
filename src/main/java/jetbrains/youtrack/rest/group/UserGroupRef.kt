/*
 * Serializes a reference to a user group as a userGroup element, with name, url and ringId as XML
 * attributes and entityId as a child element. The secondary constructor fills every field from a
 * persistent group. The no-arg constructor leaves the three lateinit fields unset until JAXB
 * populates them, and reading one earlier throws.
 */
package jetbrains.youtrack.rest.group

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.core.persistent.user.XdUserGroup

/**
 * The bean that represents the user group reference in YouTrack Rest API.
 * Real user group represents by [UserGroupBean].
 */
@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupRef")
@XmlAccessorType(XmlAccessType.FIELD)
class UserGroupRef() {

    @XmlAttribute(name = "name")
    lateinit var name: String
    @XmlAttribute(name = "url")
    lateinit var url: String
    @XmlAttribute(name = "ringId")
    var ringId: String? = null
    @XmlElement(name = "entityId")
    lateinit var entityId: String

    constructor(group: XdUserGroup) : this() {
        this.name = group.name
        // The URL is derived from the group name alone.
        this.url = getUserGroupUrl(group.name).toString()
        // The field is nullable, and JAXB leaves out the ringId attribute when it is null.
        this.ringId = ringDataStore.getGroupRingId(group)
        this.entityId = group.entityId.toString()
    }
}
