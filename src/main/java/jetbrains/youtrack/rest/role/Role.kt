/*
 * Describes a single role as a role element holding its name, an optional description and a link
 * to its permission list. The two-argument constructor fills all three fields.
 */
package jetbrains.youtrack.rest.role

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import webr.framework.url.UrlUtil

@XmlType(name = "Role")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "role")
class Role {

  constructor(name: String, description: String?) : this() {
    this.name = name
    this.description = description
    // The link is the REST base path followed by admin/role, the role name and permission, e.g.
    // role "Developer" gives …/admin/role/Developer/permission.
    this.permissionsUrl = UrlUtil.getRestPathUri("admin", "role").addPathElements(name, "permission").toString()
  }

  /**
   * Leaves the lateinit name and permissionsUrl unset; JAXB requires a no-argument constructor.
   */
  constructor() {

  }

  @XmlAttribute(name = "name")
  lateinit var name: String

  @XmlAttribute(name = "description")
  var description: String? = null

  @XmlAttribute(name = "permissionsUrl")
  lateinit var permissionsUrl: String
  
  }
