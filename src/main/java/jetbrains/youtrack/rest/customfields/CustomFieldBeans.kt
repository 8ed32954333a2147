/*
 * Builds the XML forms of custom field types and prototypes. The refs give only a name and a url
 * built from that name, and the beans copy the settings. Every constructor argument defaults to
 * null, so JAXB can create empty instances, and each property is then null, which JAXB leaves out
 * of the output.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.plugins.CustomFieldType

/**
 * This class and CustomFieldTypeBean share the root element name fieldType, and their XmlType
 * names tell them apart.
 */
@XmlRootElement(name = "fieldType")
@XmlType(name = "CustomFieldTypeRef")
@XmlAccessorType(XmlAccessType.FIELD)
class CustomFieldTypeRef(type: XdCustomFieldType<*>? = null) {
    @XmlAttribute(name = "name")
    var name: String? = type?.name

    /**
     * OldRestCustomTypesResource.urlOf builds the url from the type's name alone. Without a type,
     * the url is null.
     */
    @XmlAttribute(name = "url")
    var url: String? = type?.let { OldRestCustomTypesResource.urlOf(it.name).toString() }
}

@XmlRootElement(name = "fieldType")
@XmlType(name = "CustomFieldTypeBean")
@XmlAccessorType(XmlAccessType.FIELD)
class CustomFieldTypeBean(type: CustomFieldType? = null) {
    @XmlAttribute(name = "name")
    var name: String? = type?.name

    @XmlAttribute(name = "valueType")
    var valueType: String? = type?.valueType

    /**
     * It is a Boolean? and not a Boolean, so an empty bean writes no isMultiValue attribute
     * instead of writing false.
     */
    @XmlAttribute(name = "isMultiValue")
    var isMultiValue: Boolean? = type?.isMultiValue
}

@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeRef")
@XmlAccessorType(XmlAccessType.FIELD)
class CustomFieldPrototypeRef(prototype: XdCustomFieldPrototype? = null) {
    @XmlAttribute(name = "name")
    var name: String? = prototype?.name

    /**
     * OldRestCustomFieldsPrototypesResource.urlOf builds the url from the prototype's name.
     */
    @XmlAttribute(name = "url")
    var url: String? = prototype?.let { OldRestCustomFieldsPrototypesResource.urlOf(it.name).toString() }
}

/**
 * A prototype with the defaults its new project fields take.
 */
@XmlRootElement(name = "customFieldPrototype")
@XmlType(name = "CustomFieldPrototypeBean")
@XmlAccessorType(XmlAccessType.FIELD)
class CustomFieldPrototypeBean(prototype: XdCustomFieldPrototype? = null) {
    @XmlAttribute(name = "name")
    var name: String? = prototype?.name

    @XmlAttribute(name = "localizedName")
    var localizedName: String? = prototype?.localizedName

    /**
     * The type is the prototype's typeName as plain text, not a CustomFieldTypeRef.
     */
    @XmlAttribute(name = "type")
    var type: String? = prototype?.typeName

    /**
     * This value and the next two are read through the prototype's defaults. When the defaults are
     * null, each of them is null and its attribute is left out.
     */
    @XmlAttribute(name = "isPrivate")
    var isPrivate: Boolean? = prototype?.defaults?.isPrivate

    @XmlAttribute(name = "visibleByDefault")
    var visibleByDefault: Boolean? = prototype?.defaults?.visibleByDefault

    @XmlAttribute(name = "autoAttached")
    var autoAttached: Boolean? = prototype?.defaults?.autoAttached

    /**
     * The default bundle is given only by its name, with no url.
     */
    @XmlAttribute(name = "defaultBundle")
    var defaultBundle: String? = prototype?.defaults?.bundle?.name
}
