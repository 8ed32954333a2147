/*
 * Writes a builds bundle as XML. The bean lists the bundle's builds in ordinal order, and each
 * build has BundleElementBean's name, description and color index plus its assemble date. The ref
 * gives only the bundle's name and url.
 */
package jetbrains.youtrack.rest.customfields.build

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.youtrack.rest.customfields.BundleBean
import jetbrains.youtrack.rest.customfields.BundleElementBean
import jetbrains.youtrack.rest.customfields.BundleRef
import jetbrains.youtrack.rest.customfields.valuesInOrder

@XmlRootElement(name = "build")
@XmlType(name = "BuildBean")
@XmlAccessorType(XmlAccessType.FIELD)
class BuildBean(build: XdBuild? = null) : BundleElementBean(build) {
    /**
     * This is the Long that XdBuild stores. It is null in an empty bean, so no attribute is
     * written.
     */
    @XmlAttribute(name = "assembleDate")
    var assembleDate: Long? = build?.assembleDate
}

@XmlRootElement(name = "buildBundle")
@XmlType(name = "BuildBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class BuildBundleBean(bundle: XdBuildsBundle? = null) : BundleBean(bundle) {
    /**
     * valuesInOrder keeps only the children that are XdBuild and sorts them by ordinal. toList
     * turns the sequence into a list that JAXB writes as repeated build elements.
     */
    @XmlElement(name = "build")
    var build: List<BuildBean>? = bundle?.valuesInOrder(XdBuild)?.map { BuildBean(it) }?.toList()
}

/**
 * It has the same root name, buildBundle, as the bean, and differs from it only in its XmlType
 * name and its lack of builds.
 */
@XmlRootElement(name = "buildBundle")
@XmlType(name = "BuildBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class BuildBundleRef(bundle: XdBuildsBundle? = null) : BundleRef(bundle)
