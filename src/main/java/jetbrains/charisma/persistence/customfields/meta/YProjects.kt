package jetbrains.charisma.persistence.customfields.meta

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement

import jetbrains.charisma.customfields.accessControl.AccessControlDomain

/**
 * The custom-field metadata that workflows get: the bundles, the value types, each project's fields and links,
 * the fields of new projects, and the groups.
 */
@XmlAccessorType(XmlAccessType.FIELD)
class YProjects(
    @field:XmlElement(name = "bundle") val bundles: List<YBundle> = emptyList(),
    @field:XmlElement(name = "type") val types: List<YType> = emptyList(),
    @field:XmlElement(name = "project") val projects: List<YProject> = emptyList(),
    @field:XmlElement(name = "projectDefaults") val projectDefaults: YProject = YProject(),
    @field:XmlElement(name = "group") val groups: List<String> = emptyList())

/** A value type, such as "enum" or "instant". */
@XmlAccessorType(XmlAccessType.FIELD)
class YType(@XmlAttribute(name = "name") val name: String = "")

/** A type with its cardinality: "single" or "multiple". */
@XmlAccessorType(XmlAccessType.FIELD)
class YTypeReference(@field:XmlElement(name = "type") val type: YType = YType(), @XmlAttribute(name = "cardinality") val cardinality: String = "single")

/** A bundle: its name, the value type of its values, and their names. */
@XmlAccessorType(XmlAccessType.FIELD)
class YBundle(@XmlAttribute(name = "name") val name: String = "", @XmlAttribute(name = "type") val type: String = "",
              @field:XmlElement(name = "value") val values: List<String> = emptyList())

/** A project's fields and the names of the link types, by the project's key; the defaults have none. */
@XmlAccessorType(XmlAccessType.FIELD)
class YProject(@XmlAttribute(name = "name") val name: String? = null, @field:XmlElement(name = "field") val fields: List<YCustomField> = emptyList(),
               @field:XmlElement(name = "link") val links: List<String> = emptyList())

/** A field by name and prototype id, with its type. */
@XmlAccessorType(XmlAccessType.FIELD)
class YCustomField(@XmlAttribute(name = "name") val name: String = "", @XmlAttribute(name = "localizedName") val localizedName: String? = null,
                   @XmlAttribute(name = "domain") val domain: AccessControlDomain? = null, @XmlAttribute(name = "id") val id: String = "") {
    @XmlElement(name = "typeRef")
    lateinit var typeRef: YTypeReference

    val type get() = typeRef.type
}
