/*
 * Pairs a plain JaxbUnderline with a JaxbSuggest under the XML root "underlineAndSuggest". Its XML
 * type name differs from JaxbStyledUnderlineAndSuggest, and both fields stay uninitialized until
 * the two-argument constructor or JAXB sets them.
 */
package jetbrains.youtrack.rest.search

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.restInternal.JaxbSuggest

@XmlRootElement(name = "underlineAndSuggest")
@XmlType(name = "JaxbUnderlineAndSuggest")
@XmlAccessorType(XmlAccessType.FIELD)
public class JaxbUnderlineAndSuggest() {
    @field:XmlElement(name = "underline")
    lateinit var underline: JaxbUnderline

    @field:XmlElement(name = "suggest")
    lateinit var suggest: JaxbSuggest

    constructor(underline: JaxbUnderline, suggest: JaxbSuggest) : this() {
        this.underline = underline
        this.suggest = suggest
    }

}
