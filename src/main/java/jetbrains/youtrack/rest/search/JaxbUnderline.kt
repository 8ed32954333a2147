/*
 * Wraps a query string and its Ranges, each converted to a JaxbRange, under the XML root
 * "underline". This is the Range-based counterpart of JaxbStyledUnderline.
 */
package jetbrains.youtrack.rest.search

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.mps.webr.htmlComponent.bl.Range

@XmlRootElement(name = "underline")
@XmlType(name = "JaxbUnderline")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbUnderline() {
    @field:XmlElement(name = "query")
    lateinit var query: String

    @field:XmlElement(name = "ranges")
    lateinit var ranges: List<JaxbRange>

    constructor(query: String, ranges: Iterable<Range>) : this() {
        this.query = query
        // Each Range keeps its iteration order in the list, and ICell ranges also contribute an
        // underline style.
        this.ranges = ranges.map { JaxbRange(it) }
    }
}
