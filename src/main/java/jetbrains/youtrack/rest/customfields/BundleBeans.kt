package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlValue

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle

import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filterIsInstance

/**
 * The common XML form of a bundle; its values are the subclass's.
 */
@XmlAccessorType(XmlAccessType.FIELD)
open class BundleBean(bundle: XdFieldBundle? = null) {
    @XmlAttribute(name = "name")
    var name: String? = bundle?.name
}

/**
 * A bundle's name and url.
 */
@XmlAccessorType(XmlAccessType.FIELD)
open class BundleRef(bundle: XdFieldBundle? = null) : BundleBean(bundle) {
    @XmlAttribute(name = "url")
    var url: String? = bundle?.let { oldRestBundleService.urlOf(it).toString() }
}

/**
 * The common XML form of a bundle value: its name is the element's text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
open class BundleElementBean(field: XdField? = null) {
    @XmlValue
    var value: String? = field?.name

    @XmlAttribute(name = "description")
    var description: String? = field?.description

    @XmlAttribute(name = "colorIndex")
    var colorIndex: Int? = field?.colorIndex
}

/** The bundle's values of that type, in ordinal order. */
internal fun <T : XdField> XdFieldBundle.valuesInOrder(type: XdEntityType<T>) = children.filterIsInstance(type).asSequence().sortedBy { it.ordinal }
