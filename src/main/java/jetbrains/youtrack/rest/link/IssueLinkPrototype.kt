/*
 * Holds the serialized form of an issue link type. The secondary constructor copies values from
 * the persistent entity, and JAXB writes each field as an attribute of an issueLinkType element.
 * The no-argument constructor lets JAXB build the object reflectively, which is why the required
 * strings are lateinit.
 */
package jetbrains.youtrack.rest.link

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdIssueLinkPrototype

@XmlType(name = "IssueLinkPrototype")
@XmlRootElement(name = "issueLinkType")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueLinkPrototype {

    @XmlAttribute(name = "name")
    lateinit var name: String

    /**
     * Holds the entity id as text, not a name.
     */
    @XmlAttribute(name = "prototype")
    lateinit var prototype: String

    @XmlAttribute(name = "outwardName")
    lateinit var outwardName: String

    @XmlAttribute(name = "inwardName")
    var inwardName: String? = null

    @XmlAttribute(name = "directed")
    var directed: Boolean = false

    @XmlAttribute(name = "aggregation")
    var aggregation: Boolean = false

    @XmlAttribute(name = "readOnly")
    var readOnly: Boolean = false

    constructor()

    constructor(issueLinkPrototype: XdIssueLinkPrototype) : this() {
        name = issueLinkPrototype.name
        prototype = issueLinkPrototype.entityId.toString()
        outwardName = issueLinkPrototype.sourceToTarget
        // May be null, since an undirected type can be created without an inward name.
        inwardName = issueLinkPrototype.targetToSource
        directed = issueLinkPrototype.directed
        aggregation = issueLinkPrototype.aggregation
        readOnly = issueLinkPrototype.isReadOnly
    }
}
