/*
 * Refers to a role in the role list by name and URL. It uses the same root element name, role, as
 * Role.
 */
package jetbrains.youtrack.rest.role

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlType(name = "RoleRef")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "role")
class RoleRef() {

  constructor(roleName: String) : this() {
    this.name = roleName
    // The URL comes from the same getRoleUrl that the resource passes to created and updated.
    this.url = getRoleUrl(roleName).toString()
  }

  @XmlAttribute(name = "name")
  lateinit var name: String

  @XmlAttribute(name = "url")
  lateinit var url: String
  
  }
