/*
 * Defines the JAXB beans for an issue's sprints. SprintField is a field element built on
 * IssueField with the argument sprint. It holds one sprint element per SprintFieldValue, and each
 * value writes an id and an optional name as attributes.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

/**
 * The sprints of an issue.
 */
@XmlRootElement(name = "field")
@XmlType(name = "SprintField")
@XmlAccessorType(XmlAccessType.FIELD)
class SprintField() : IssueField("sprint") {
    @XmlElement(name = "value")
    var value: List<SprintFieldValue> = emptyList()

    /**
     * Stores the caller's list as it is; an empty list writes a field element with no values.
     */
    constructor(values: List<SprintFieldValue>) : this() {
        value = values
    }
}

@XmlRootElement(name = "sprint")
@XmlType(name = "SprintFieldValue")
@XmlAccessorType(XmlAccessType.FIELD)
class SprintFieldValue() {
    @XmlAttribute(name = "id")
    var id: String? = null

    @XmlAttribute(name = "name")
    var name: String? = null

    /**
     * name may be null, and JAXB then omits the name attribute.
     */
    constructor(id: String, name: String?) : this() {
        this.id = id
        this.name = name
    }
}
