/*
 * Writes an owned-field bundle as XML. The bean lists the bundle's owned fields in ordinal order,
 * each as an OwnedFieldBean, and the ref gives only the bundle's name and url.
 */
package jetbrains.youtrack.rest.customfields.ownedEnum

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.youtrack.rest.customfields.BundleBean
import jetbrains.youtrack.rest.customfields.BundleRef
import jetbrains.youtrack.rest.customfields.valuesInOrder

@XmlRootElement(name = "ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class OwnedFieldBundleBean(bundle: XdOwnedFieldBundle? = null) : BundleBean(bundle) {
    /**
     * valuesInOrder skips the children that are not XdOwnedField. Because sortedBy is stable,
     * children with equal ordinals keep the order in which they came.
     */
    @XmlElement(name = "ownedField")
    var ownedField: List<OwnedFieldBean>? = bundle?.valuesInOrder(XdOwnedField)?.map { OwnedFieldBean(it) }?.toList()
}

/**
 * It shares the root name ownedFieldBundle with the bean, so its XmlType name tells the two apart.
 */
@XmlRootElement(name = "ownedFieldBundle")
@XmlType(name = "OwnedFieldBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class OwnedFieldBundleRef(bundle: XdOwnedFieldBundle? = null) : BundleRef(bundle)
