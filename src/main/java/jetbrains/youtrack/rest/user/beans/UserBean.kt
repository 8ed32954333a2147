/*
 * Maps a user to a "user" element with contact fields, the Ring ID from ringDataStore and a link
 * to the user's groups. JAXB binds the fields directly.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.core.persistent.user.XdUser

import webr.framework.url.UrlUtil

@XmlRootElement(name = "user")
@XmlType(name = "UserBean")
@XmlAccessorType(XmlAccessType.FIELD)
class UserBean() {
    @XmlAttribute(name = "login") lateinit var login: String
    @XmlAttribute(name = "fullName") var fullName: String? = null
    @XmlAttribute(name = "email") var email: String? = null
    @XmlAttribute(name = "jabber") var jabber: String? = null
    @XmlAttribute(name = "ringId") var ringId: String? = null
    /**
     * Like login, this is set only in the XdUser constructor.
     */
    @XmlAttribute(name = "groupsUrl") lateinit var groupsUrl: String

    constructor(user: XdUser) : this() {
        login = user.login
        fullName = user.fullName
        email = user.email
        jabber = user.jabberAccountName
        ringId = ringDataStore.getUserRingId(user)
        // Builds the REST path admin/user/<login>/group through UrlUtil and stores it as a string.
        // For login u1, the path ends in admin/user/u1/group.
        groupsUrl = UrlUtil.getRestPathUri("admin", "user").addPathElements(user.login, "group").toString()
    }
}
