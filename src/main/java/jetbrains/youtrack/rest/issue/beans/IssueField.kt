package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

/**
 * One field of an issue, by name; the subclasses hold the values.
 */
@XmlType(name = "IssueField")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso(ValueField::class, CustomFieldValue::class, AttachmentField::class, SprintField::class)
open class IssueField() {
    @XmlAttribute(name = "name")
    lateinit var name: String

    constructor(name: String) : this() {
        this.name = name
    }
}

/**
 * A field of the issue's own, such as its summary, with its values as text.
 */
@XmlRootElement(name = "field")
@XmlType(name = "ValueField")
@XmlAccessorType(XmlAccessType.FIELD)
class ValueField() : IssueField() {
    @XmlElement(name = "value")
    var value: List<String> = emptyList()

    constructor(name: String, values: List<Any?>) : this() {
        this.name = name
        value = values.map { it?.toString().orEmpty() }
    }
}
