/*
 * Writes a project's versions bundle as XML. The bean lists the bundle's versions in ordinal
 * order, each as a ProjectVersionBean, and the ref gives only the bundle's name and url.
 */
package jetbrains.youtrack.rest.customfields.versions

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.youtrack.rest.customfields.BundleBean
import jetbrains.youtrack.rest.customfields.BundleRef
import jetbrains.youtrack.rest.customfields.valuesInOrder

@XmlRootElement(name = "versionBundle")
@XmlType(name = "ProjectVersionBundleBean")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectVersionBundleBean(bundle: XdProjectVersionsBundle? = null) : BundleBean(bundle) {
    /**
     * valuesInOrder keeps the XdProjectVersion children, sorted by ordinal. A null bundle leaves
     * the list null, so no version elements are written.
     */
    @XmlElement(name = "version")
    var version: List<ProjectVersionBean>? = bundle?.valuesInOrder(XdProjectVersion)?.map { ProjectVersionBean(it) }?.toList()
}

/**
 * It shares the root name versionBundle with the bean, and its XmlType name tells the two apart.
 */
@XmlRootElement(name = "versionBundle")
@XmlType(name = "ProjectVersionBundleRef")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectVersionBundleRef(bundle: XdProjectVersionsBundle? = null) : BundleRef(bundle)
