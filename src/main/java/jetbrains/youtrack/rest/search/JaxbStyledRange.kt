/*
 * Serializes a parser StyleRange under the XML root "range" as start and end offsets plus an
 * optional style class and title. It uses the same root element name as JaxbRange but a different
 * XML type name.
 */
package jetbrains.youtrack.rest.search

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.parser.base.StyleRange

@XmlRootElement(name = "range")
@XmlType(name = "JaxbStyledRange")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbStyledRange() {
    @field:XmlElement(name = "start")
    var start: Int = -1

    @field:XmlElement(name = "end")
    var end: Int = -1

    @field:XmlElement(name = "styleClass")
    var styleClass: String? = null

    @field:XmlElement(name = "title")
    var title: String? = null

    constructor(range: StyleRange) : this() {
        start = range.getStartOffset()
        // end is the offset just past the range, computed as start plus length. For example, start
        // 4 and length 3 give end 7.
        end = range.getStartOffset() + range.getLength()
        styleClass = range.getStyleClass()
        title = range.getTitle()
    }
}
