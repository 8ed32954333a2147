/*
 * Serializes a user as an XML `user` element whose login, ring id and profile URL are written as
 * attributes straight from the fields.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.rest.user.getUserUrl

@XmlRootElement(name = "user")
@XmlType(name = "UserRef")
@XmlAccessorType(XmlAccessType.FIELD)
class UserRef {
  @XmlAttribute(name = "login")
  var login: String? = null

  @XmlAttribute(name = "ringId")
  var ringId: String? = null

  @XmlAttribute(name = "url")
  lateinit var url: String

  constructor() {
  }

  /**
   * Fills every attribute from the persistent user. The no-arg constructor leaves `url` unset, so
   * reading it before assignment throws.
   */
  constructor(user: XdUser) : this() {
    login = user.login
    ringId = ringDataStore.getUserRingId(user)
    url = getUserUrl(user.login).toString()
  }
}
