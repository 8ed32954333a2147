/*
 * Builds an XML-serializable snapshot of a state bundle: the bundle goes to BundleBean, and the
 * init block turns its state children into StateBean entries ordered by ordinal; with no bundle,
 * state stays null.
 */
package jetbrains.youtrack.rest.customfields.state

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.youtrack.rest.customfields.BundleBean

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filterIsInstance

@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class StateBundleBean(bundle: XdStatesBundle? = null) : BundleBean(bundle) {

    /**
     * Serialized as repeated state elements; null means no bundle was given.
     */
    @XmlElement(name = "state")
    var state: List<StateBean>? = null

    init {
        bundle?.run {
            // Children of other types are dropped; ordinals 2, 0, 1 come out as 0, 1, 2, and equal
            // ordinals keep their query order because sortedWith is stable.
            state = children.filterIsInstance(XdState)
                .asSequence()
                .sortedWith(Comparator { a, b -> a.ordinal.compareTo(b.ordinal) })
                .map { StateBean(it) }
                .toList()
        }
    }
}
