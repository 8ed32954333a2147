package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

@XmlRootElement(name = "int")
@XmlType(name = "IntValue")
@XmlAccessorType(XmlAccessType.FIELD)
class IntValue() {
    @XmlValue
    var value: Int = 0

    constructor(value: Int) : this() {
        this.value = value
    }
}

/**
 * The search queries to count.
 */
@XmlRootElement(name = "queries")
@XmlType(name = "CountRequest")
@XmlAccessorType(XmlAccessType.FIELD)
class CountRequest {
    /** JAXB adds the queries of an XML body to this list. */
    @XmlElement(name = "query")
    var query: List<String> = ArrayList()
}

/**
 * The counts, in the order of the queries.
 */
@XmlRootElement(name = "counts")
@XmlType(name = "CountResponse")
@XmlAccessorType(XmlAccessType.FIELD)
class CountResponse() {
    @XmlElement(name = "count")
    var count: List<Int> = emptyList()

    constructor(counts: List<Int>) : this() {
        count = counts
    }
}
