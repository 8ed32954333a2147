/*
 * Carries one state of a state bundle as a "state" XML element, adding its resolved flag and
 * localized name as attributes to the data held by BundleElementBean.
 */
package jetbrains.youtrack.rest.customfields.state

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.youtrack.rest.customfields.BundleElementBean

@XmlRootElement(name = "state")
@XmlType(name = "StateBean")
@XmlAccessorType(XmlAccessType.FIELD)
class StateBean(state: XdState? = null) : BundleElementBean(state) {

    @XmlAttribute(name = "isResolved")
    var isResolved: Boolean? = state?.isResolved

    @XmlAttribute(name = "localizedName")
    var localizedName: String? = state?.localizedName
}
