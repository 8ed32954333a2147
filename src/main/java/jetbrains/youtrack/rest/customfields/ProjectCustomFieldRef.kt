/*
 * Refers to a custom field attached to one project by two attributes, both built from the field's
 * prototype and its project.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.rest.project.getProjectUrl

/**
 * A project's field by name and url, under the project's url.
 */
@XmlRootElement(name = "projectCustomField")
@XmlType(name = "ProjectCustomFieldRef")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectCustomFieldRef(field: XdProjectCustomField? = null) {
    @XmlAttribute(name = "name")
    var name: String? = field?.prototype?.name

    /**
     * The url is the project's url, looked up by its short name, followed by the path elements
     * customfield and the prototype's name. For example, project ABC with prototype Priority gives
     * the project's url plus customfield/Priority.
     */
    @XmlAttribute(name = "url")
    var url: String? = field?.let { getProjectUrl(it.project.shortName).addPathElements("customfield", it.prototype.name).toString() }
}
