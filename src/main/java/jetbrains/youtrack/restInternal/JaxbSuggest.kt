/*
 * A JAXB bean that returns a query, a caret position and the completion items, converting the
 * parser's suggest items into REST SuggestItem beans.
 */
package jetbrains.youtrack.restInternal

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.rest.command.bean.SuggestItem

/** The completions at a caret of a query or a command. */
@XmlRootElement(name = "suggest")
@XmlType(name = "JaxbSuggest")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbSuggest() {
    @XmlElement(name = "query")
    var query: String? = null

    @XmlElement(name = "caret")
    var caret: Int? = null

    @XmlElementWrapper(name = "items") @XmlElement(name = "item")
    var items: List<SuggestItem>? = null

    /**
     * The parser's SuggestItem shares its simple name with the imported REST one, so the parameter
     * type is fully qualified.
     */
    constructor(query: String, caret: Int, items: Iterable<jetbrains.youtrack.parser.base.SuggestItem>) : this() {
        this.query = query
        this.caret = caret
        // Converts each parser item in iteration order.
        this.items = items.map { SuggestItem(it) }
    }
}
