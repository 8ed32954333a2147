/*
 * Turns parser suggestions, recent suggestions and style ranges into an IntelliSense XML element
 * with three wrapped lists: suggest, recent and highlight. The secondary constructor converts each
 * input iterable element by element into its XML-bound wrapper. JAXB uses the empty constructor
 * and, because access is by field, reads and writes the lateinit lists directly.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.parser.base.StyleRange
import jetbrains.youtrack.rest.search.JaxbStyledRange

@XmlRootElement(name = "IntelliSense")
@XmlType(name = "IntelliSense")
@XmlAccessorType(XmlAccessType.FIELD)
class IntelliSense() {
    /**
     * Each suggestion is written as an item child inside a suggest wrapper, so two suggestions
     * give one suggest element holding two item elements.
     */
    @XmlElementWrapper(name = "suggest") @XmlElement(name = "item")
    lateinit var item: List<SuggestItem>

    @XmlElementWrapper(name = "recent") @XmlElement(name = "recentItem")
    lateinit var recentItem: List<SuggestItem>

    @XmlElementWrapper(name = "highlight") @XmlElement(name = "range")
    lateinit var range: List<JaxbStyledRange>

    /**
     * Each iterable is traversed once, in order. An empty input gives an empty list, so its
     * wrapper element is still written, just with no children.
     */
    constructor(suggest: Iterable<jetbrains.youtrack.parser.base.SuggestItem>, recent: Iterable<jetbrains.youtrack.parser.base.SuggestItem>, ranges: Iterable<StyleRange>) : this() {
        item = suggest.map { SuggestItem(it) }
        recentItem = recent.map { SuggestItem(it) }
        range = ranges.map { JaxbStyledRange(it) }
    }
}
