/*
 * Maps a user to a "user" element carrying the login, the full name and the Ring ID from
 * ringDataStore. JAXB binds the fields directly and needs the no-arg constructor.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.core.persistent.user.XdUser

@XmlRootElement(name = "user")
@XmlType(name = "SystemUserBean")
@XmlAccessorType(XmlAccessType.FIELD)
class SystemUserBean() {
    /**
     * Only the XdUser constructor sets the login.
     */
    @XmlAttribute(name = "login") lateinit var login: String
    @XmlAttribute(name = "fullName") var fullName: String? = null
    @XmlAttribute(name = "ringId") var ringId: String? = null

    constructor(user: XdUser) : this() {
        login = user.login
        fullName = user.fullName
        ringId = ringDataStore.getUserRingId(user)
    }
}
