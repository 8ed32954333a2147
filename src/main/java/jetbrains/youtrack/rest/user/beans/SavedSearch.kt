/*
 * Maps a saved query to a "search" element: its name and first read and update groups become
 * attributes, and the query text becomes the element body. JAXB uses the no-arg constructor, and
 * the XdSavedQuery constructor fills every field.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import jetbrains.youtrack.persistent.XdSavedQuery

import kotlinx.dnq.query.firstOrNull

@XmlRootElement(name = "search")
@XmlType(name = "SavedSearch")
@XmlAccessorType(XmlAccessType.FIELD)
class SavedSearch() {
    @XmlAttribute(name = "name") lateinit var name: String
    @XmlAttribute(name = "visibleForGroup") var visibleForGroup : String? = null
    @XmlAttribute(name = "updatableByGroup") var updatableByGroup: String? = null

    @XmlValue var value: String? = null

    constructor(query: XdSavedQuery) : this() {
        name = query.name
        // Keeps only the first permitted group's name. It is null when the query has no group.
        visibleForGroup = query.permittedReadUserGroups.firstOrNull()?.name
        updatableByGroup = query.permittedUpdateUserGroups.firstOrNull()?.name

        value = query.query
    }
}
