/*
 * Copies one parser suggestion into an item element. The annotations are placed on getters through
 * @get:, so JAXB binds these properties rather than raw fields. JAXB writes no element for a null
 * property, and the constructor turns empty strings and false flags into null, so only meaningful
 * values appear in the XML.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "item")
@XmlType(name = "SuggestItem")
class SuggestItem() {
    @get:XmlElement(name = "styleClass") var styleClass: String? = null
    @get:XmlElement(name = "prefix") var prefix: String? = null
    @get:XmlElement(name = "option") var option: String? = null
    @get:XmlElement(name = "complete") var complete: Boolean? = null
    @get:XmlElement(name = "suffix") var suffix: String? = null
    @get:XmlElement(name = "description") var description: String? = null
    @get:XmlElement(name = "htmlDescription") var htmlDescription: Boolean? = null
    @get:XmlElement(name = "caret") var caret: Int? = null
    @get:XmlElement(name = "completion") var completion: SuggestRange? = null
    @get:XmlElement(name = "match") var match: SuggestRange? = null

    constructor(item: jetbrains.youtrack.parser.base.SuggestItem) : this() {
        styleClass = TokenStyleUtil.getStyle(item)
        // An empty or null prefix becomes null, so for example an empty prefix writes no prefix
        // element at all.
        prefix = item.prefix.takeUnless { it.isNullOrEmpty() }
        option = item.option
        // A false flag becomes null instead of false, so complete is written only when it is true;
        // htmlDescription below follows the same rule.
        complete = if (item.isComplete) true else null
        suffix = item.suffix.takeUnless { it.isNullOrEmpty() }
        description = item.description
        htmlDescription = if (item.isHtmlDescription) true else null
        caret = item.caretPosition
        // Both ranges are always built from the item's start and end positions, so completion and
        // match elements are present on every item made here.
        completion = SuggestRange(item.completionStart, item.completionEnd)
        match = SuggestRange(item.matchingStart, item.matchingEnd)
    }
}
