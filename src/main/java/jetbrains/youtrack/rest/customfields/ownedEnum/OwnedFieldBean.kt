/*
 * Maps an owned field value to an ownedField XML or JSON element, adding the owner's login as an
 * owner attribute to the data BundleElementBean carries. The no-argument form lets JAXB build it
 * from a request body.
 */
package jetbrains.youtrack.rest.customfields.ownedEnum

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.youtrack.rest.customfields.BundleElementBean

@XmlRootElement(name = "ownedField")
@XmlType(name = "OwnedFieldBean")
@XmlAccessorType(XmlAccessType.FIELD)
class OwnedFieldBean constructor(ownedField: XdOwnedField? = null) : BundleElementBean(ownedField) {
    @XmlAttribute(name = "owner") var owner: String? = null

    init {
        // Stays null when there is no field or the field has no owner.
        this.owner = ownedField?.owner?.login
    }
}
