/*
 * A JAXB bean that writes one integer as the text of a count element; for example, Count(5) gives
 * <count>5</count>.
 */
package jetbrains.youtrack.rest.link

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

@XmlRootElement(name = "count")
@XmlType(name = "Count")
@XmlAccessorType(XmlAccessType.FIELD)
class Count() {
    @XmlValue
    var value: Int = 0

    constructor(count: Int) : this() {
        value = count
    }
}
