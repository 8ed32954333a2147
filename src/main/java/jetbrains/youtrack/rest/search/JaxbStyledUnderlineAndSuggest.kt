/*
 * Pairs a styled underline with a JaxbSuggest under the XML root "underlineAndSuggest", so a
 * single response carries both. Both fields stay uninitialized until set by this constructor or by
 * JAXB, and reading either one earlier throws.
 */
package jetbrains.youtrack.rest.search

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.restInternal.JaxbSuggest

@XmlRootElement(name = "underlineAndSuggest")
@XmlType(name = "JaxbStyledUnderlineAndSuggest")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbStyledUnderlineAndSuggest() {
    @field:XmlElement(name = "underline")
    lateinit var underline: JaxbStyledUnderline

    @field:XmlElement(name = "suggest")
    lateinit var suggest: JaxbSuggest

    constructor(underline: JaxbStyledUnderline, suggest: JaxbSuggest) : this() {
        this.underline = underline
        this.suggest = suggest
    }

}
