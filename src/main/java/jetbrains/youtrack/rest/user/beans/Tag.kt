/*
 * Carries an issue tag as a "search" element with its name, first read and update groups and the
 * untag-on-resolve flag. UserTagResource's GET methods return it.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdIssueTag

import kotlinx.dnq.query.firstOrNull

@XmlRootElement(name = "search")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Tag")
class Tag() {
    @XmlAttribute(name = "name") lateinit var name: String
    @XmlAttribute(name = "visibleForGroup") var visibleForGroup: String? = null
    @XmlAttribute(name = "updatableByGroup") var updatableByGroup: String? = null
    @XmlAttribute(name = "untagOnResolve") var untagOnResolve: Boolean = false

    constructor(tag: XdIssueTag) : this() {
        name = tag.name
        // Keeps only the first permitted group's name, or null when there is none.
        visibleForGroup = tag.permittedReadUserGroups.firstOrNull()?.name
        updatableByGroup = tag.permittedUpdateUserGroups.firstOrNull()?.name
        // The flag is read for the tag owner, the same user postTag writes it for.
        untagOnResolve = tag.isWatched(tag.owner, RuleType.UNTAG_ON_RESOLVE)
    }
}
