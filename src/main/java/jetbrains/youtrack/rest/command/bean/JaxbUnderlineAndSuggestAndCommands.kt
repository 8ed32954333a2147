/*
 * Combines an underline, a suggestion set and a command list into a single response element named
 * underlineAndSuggest, although its XML type name is longer. The constructor stores the three
 * objects as given, with no conversion.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.rest.search.JaxbUnderline
import jetbrains.youtrack.restInternal.JaxbSuggest

@XmlRootElement(name = "underlineAndSuggest")
@XmlType(name = "JaxbUnderlineAndSuggestAndCommands")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbUnderlineAndSuggestAndCommands() {
    @XmlElement(name = "underline")
    lateinit var underline: JaxbUnderline

    @XmlElement(name = "suggest")
    lateinit var suggest: JaxbSuggest

    @XmlElement(name = "commands")
    lateinit var commands: JaxbCommands

    /**
     * All three parameters are non-null, so this path sets every lateinit field before
     * marshalling.
     */
    constructor(underline: JaxbUnderline, suggest: JaxbSuggest, commands: JaxbCommands) : this() {
        this.underline = underline
        this.suggest = suggest
        this.commands = commands
    }
}
