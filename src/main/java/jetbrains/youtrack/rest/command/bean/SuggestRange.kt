/*
 * Holds a range of text offsets, written as two attributes of one XML element.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlType

/** An offset range [start, end) of the text. */
@XmlType(name = "SuggestRange")
@XmlAccessorType(XmlAccessType.FIELD)
class SuggestRange() {
    @XmlAttribute(name = "start")
    var start: Int = 0

    @XmlAttribute(name = "end")
    var end: Int = 0

    /**
     * The no-argument constructor leaves both offsets at 0, and this one sets them. For example,
     * SuggestRange(4, 9) covers the five characters at offsets 4 to 8.
     */
    constructor(start: Int, end: Int) : this() {
        this.start = start
        this.end = end
    }
}
