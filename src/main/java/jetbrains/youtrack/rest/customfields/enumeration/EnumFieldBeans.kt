/*
 * Writes an enumeration bundle as XML. The bean lists its values in ordinal order, each as a value
 * element whose text is the value's name. The ref gives only the bundle's name and url.
 */
package jetbrains.youtrack.rest.customfields.enumeration

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.youtrack.rest.customfields.BundleBean
import jetbrains.youtrack.rest.customfields.BundleElementBean
import jetbrains.youtrack.rest.customfields.BundleRef
import jetbrains.youtrack.rest.customfields.valuesInOrder

/**
 * It adds no members to BundleElementBean. Only its root element name, value, and its XmlType name
 * are its own.
 */
@XmlRootElement(name = "value")
@XmlType(name = "EnumFieldBean")
@XmlAccessorType(XmlAccessType.FIELD)
class EnumFieldBean(field: XdEnumField? = null) : BundleElementBean(field)

@XmlRootElement(name = "enumeration")
@XmlType(name = "EnumFieldBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class EnumFieldBundleBean(bundle: XdEnumFieldsBundle? = null) : BundleBean(bundle) {
    /**
     * Each enum child, in ordinal order, becomes one value element. A null bundle gives a null
     * list, so no value elements are written.
     */
    @XmlElement(name = "value")
    var value: List<EnumFieldBean>? = bundle?.valuesInOrder(XdEnumField)?.map { EnumFieldBean(it) }?.toList()
}

/**
 * It shares the root name enumeration with the bean but carries only the name and url.
 */
@XmlRootElement(name = "enumeration")
@XmlType(name = "EnumFieldBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class EnumFieldBundleRef(bundle: XdEnumFieldsBundle? = null) : BundleRef(bundle)
