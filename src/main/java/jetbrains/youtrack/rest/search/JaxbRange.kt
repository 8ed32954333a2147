/*
 * Serializes a Range under the XML root "range" as its start, end and type, plus an underline
 * style when the range is also an ICell. The no-arg constructor exists for JAXB.
 */
package jetbrains.youtrack.rest.search

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.mps.webr.htmlComponent.bl.Range
import jetbrains.youtrack.api.commands.ICell

@XmlRootElement(name = "range")
@XmlType(name = "JaxbRange")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbRange() {
    /**
     * The value -1 marks start, end and type as unset when the no-arg constructor is used.
     */
    @field:XmlElement(name = "start")
    var start: Int = -1

    @field:XmlElement(name = "end")
    var end: Int = -1

    @field:XmlElement(name = "type")
    var type: Int = -1

    /**
     * style stays uninitialized after the no-arg constructor until JAXB or the Range constructor
     * sets it.
     */
    @field:XmlElement(name = "style")
    lateinit var style: String

    constructor(range: Range) : this() {
        start = range.start
        end = range.end
        type = range.type
        // Ranges that are not ICell get an empty style, so style is always initialized on this
        // path.
        style = if (range is ICell) range.getUnderlineStyle() else ""
    }
}
