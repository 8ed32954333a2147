/*
 * Maps a project version to an XML element named version, adding releaseDate, released and
 * archived attributes to what BundleElementBean carries; the default null argument gives JAXB a
 * no-argument constructor, which leaves these attributes null.
 */
package jetbrains.youtrack.rest.customfields.versions

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.youtrack.rest.customfields.BundleElementBean

@XmlRootElement(name = "version")
@XmlType(name = "ProjectVersionBean")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectVersionBean(version: XdProjectVersion? = null) : BundleElementBean(version) {
    @XmlAttribute(name = "releaseDate")
    var releaseDate = version?.releaseDate

    @XmlAttribute(name = "released")
    var released = version?.released

    @XmlAttribute(name = "archived")
    var archived = version?.archived
}
