/*
 * Gives a states bundle only as a ref, with its name and url. It also offers a test of read access
 * and an extension that wraps a bundle in that ref.
 */
package jetbrains.youtrack.rest.customfields.state

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.rest.customfields.BundleRef

@XmlRootElement(name = "stateBundle")
@XmlType(name = "StateBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class StateBundleRef(bundle: XdStatesBundle? = null) : BundleRef(bundle)

/**
 * True when the bundle's own isAccessible check allows Operation.READ.
 */
fun isReadableBundle(bundle: XdStatesBundle) = bundle.isAccessible(Operation.READ)

/**
 * The same as calling StateBundleRef(this), written as an extension so it can be passed to map.
 */
fun XdStatesBundle.toStateBundleRef() = StateBundleRef(this)
