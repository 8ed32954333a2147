package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import jetbrains.charisma.persistent.link.Link

/**
 * A link of the issue: its type's names and the ids of its source and target.
 */
@XmlRootElement(name = "issueLink")
@XmlType(name = "IssueLink")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueLink() {
    @XmlAttribute(name = "typeName") var typeName: String? = null
    @XmlAttribute(name = "typeOutward") var typeOutward: String? = null
    @XmlAttribute(name = "typeInward") var typeInward: String? = null
    @XmlAttribute(name = "source") var source: String? = null
    @XmlAttribute(name = "target") var target: String? = null

    constructor(link: Link) : this() {
        typeName = link.type.name
        typeOutward = link.type.sourceToTarget
        typeInward = link.type.targetToSource
        source = (if (link.outward) link.from else link.to).idReadable
        target = (if (link.outward) link.to else link.from).idReadable
    }
}

/**
 * A link to make from an issue: the other issue's entity id, the link type's name, and the role the first
 * issue takes (the type's outward or inward name).
 */
@XmlRootElement(name = "value")
@XmlType(name = "LinkFieldValue")
@XmlAccessorType(XmlAccessType.FIELD)
class LinkFieldValue() {
    /** A link as seen from its first issue: the other issue's id, the type's name and the first issue's role. */
    constructor(link: Link) : this() {
        value = link.to.idReadable
        type = link.type.name
        role = link.role
    }

    @XmlValue
    lateinit var value: String

    @XmlAttribute(name = "type")
    lateinit var type: String

    @XmlAttribute(name = "role")
    var role: String? = null
}
