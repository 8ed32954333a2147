/*
 * Carries the editable part of a user group (name, auto-join flag, description) as a JAXB
 * userGroup element, read and written directly through its fields. JAXB fills it through the
 * no-arg constructor, and the secondary constructor copies values from a persistent group.
 */
package jetbrains.youtrack.rest.group

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.persistent.user.XdUserGroup

/**
 * The bean that represents the modifiable part of user group entity in dto layer.
 * @see UserGroupRef
 */
@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupBean")
@XmlAccessorType(XmlAccessType.FIELD)
class UserGroupBean() {

    /**
     * Stays unset after the no-arg constructor until JAXB or the copying constructor assigns it,
     * and reading it before then throws.
     */
    @XmlAttribute(name = "name")
    lateinit var name: String
    @XmlAttribute(name = "autoJoin")
    var autoJoin: Boolean = false
    @XmlAttribute(name = "description")
    var description: String? = null

    constructor(group: XdUserGroup) : this() {
        this.name = group.name
        // The persistent addNewUser flag is exposed under the autoJoin attribute.
        this.autoJoin = group.addNewUser
        this.description = group.description
    }
}
