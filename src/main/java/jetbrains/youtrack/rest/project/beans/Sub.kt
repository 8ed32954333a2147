/*
 * A JAXB bean that writes one string as the text of a sub element. ProjectRestUtil uses it for
 * subsystem names, assignee logins and assignee full names.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

/**
 * One entry of a wrapped list of names.
 */
@XmlRootElement(name = "sub")
@XmlType(name = "Sub")
@XmlAccessorType(XmlAccessType.FIELD)
class Sub() {
    @XmlValue
    var value: String? = null

    constructor(value: String) : this() {
        this.value = value
    }
}
