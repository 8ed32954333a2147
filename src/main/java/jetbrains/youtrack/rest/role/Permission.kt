/*
 * Carries one permission's name and description as attributes of a permission element. The empty
 * constructor is the one JAXB needs, and the two-argument form fills both lateinit fields.
 */
package jetbrains.youtrack.rest.role

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlType(name = "Permission")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "permission")
class Permission() {

  constructor(name: String, description: String) : this() {
    this.name = name
    this.description = description
  }

  @XmlAttribute(name = "name")
  lateinit var name: String

  @XmlAttribute(name = "description")
  lateinit var description: String
  
  }
