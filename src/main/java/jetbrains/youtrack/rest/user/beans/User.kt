/*
 * Builds the "user" element for one XdUser from account fields and two values taken from the
 * user's profiles: the fully qualified ID of the filter folder and the short name of the last
 * created issue's project. Both profile values stay null when their source is missing.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.persistent.issueFolders.issueFoldersMapping
import jetbrains.charisma.service.userProfileService
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.avatarUrl
import jetbrains.youtrack.persistent.profile

import kotlinx.dnq.toXd

@XmlRootElement(name = "user")
@XmlType(name = "User")
@XmlAccessorType(XmlAccessType.FIELD)
class User() {
    @XmlAttribute(name = "filterFolder") var filterFolder: String? = null
    @XmlAttribute(name = "lastCreatedProject") var lastCreatedProject: String? = null
    @XmlAttribute(name = "login") lateinit var login: String
    @XmlAttribute(name = "email") var email: String? = null
    @XmlAttribute(name = "jabber") var jabber: String? = null
    @XmlAttribute(name = "fullName") var fullName: String? = null
    @XmlAttribute(name = "avatar") var avatar: String? = null
    @XmlAttribute(name = "guest") var guest: Boolean = false

    constructor(user: XdUser) : this() {
        // The folder entity goes through issueFoldersMapping to get its fqFolderId. With no filter
        // folder, the value is null.
        filterFolder = user.profile.filterFolder?.let { xdFolder -> issueFoldersMapping.wrap(xdFolder.entity).fqFolderId }
        // The value is null if there is no last created issue or the issue has no project.
        lastCreatedProject = userProfileService.getGeneralUserProfile(user).lastCreatedIssue?.toXd<XdIssue>()?.project?.shortName

        login = user.login
        email = user.email
        jabber = user.jabberAccountName
        fullName = user.fullName
        avatar = user.avatarUrl
        guest = user.isGuest
    }
}
