/*
 * Wraps a query string and its StyleRanges, each converted to a JaxbStyledRange, under the XML
 * root "underline". The no-arg constructor exists for JAXB.
 */
package jetbrains.youtrack.rest.search

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.parser.base.StyleRange

@XmlRootElement(name = "underline")
@XmlType(name = "JaxbStyledUnderline")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbStyledUnderline() {
    @field:XmlElement(name = "query")
    lateinit var query: String

    @field:XmlElement(name = "ranges")
    lateinit var ranges: List<JaxbStyledRange>

    constructor(query: String, ranges: Iterable<StyleRange>) : this() {
        this.query = query
        // The ranges are converted in iteration order into a new list, so later changes to the
        // source do not affect it.
        this.ranges = ranges.map { JaxbStyledRange(it) }
    }
}
