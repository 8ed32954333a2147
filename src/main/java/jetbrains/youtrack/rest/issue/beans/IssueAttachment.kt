/*
 * Describes one attachment as a "fileUrl" element with its id, download URL, name, author login,
 * visibility group and creation time, all read from the attachment entity.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.main.persistentFileService
import jetbrains.youtrack.core.persistent.UserGroupImpl
import jetbrains.youtrack.persistent.XdIssueAttachment

import kotlinx.dnq.query.firstOrNull

@XmlRootElement(name = "fileUrl")
@XmlType(name = "IssueAttachment")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueAttachment() {
    @XmlAttribute(name = "id")
    lateinit var id: String
    @XmlAttribute(name = "url")
    lateinit var url: String
    @XmlAttribute(name = "name")
    lateinit var name: String
    @XmlAttribute(name = "authorLogin")
    var authorLogin: String? = null
    @XmlAttribute(name = "group")
    var group: String? = null
    @XmlAttribute(name = "created")
    var created: Long = 0

    constructor(attachment: XdIssueAttachment) : this() {
        id = attachment.entityId.toString()
        url = persistentFileService.urlOf(attachment, null, null, false)
        name = attachment.name
        // An attachment without an author gives a null login, and the attribute is then omitted.
        authorLogin = attachment.author?.login
        // Only the first permitted group is reported. With none, the localized all-users group
        // name is used instead, so beans built from entities always carry a group.
        group = attachment.permittedGroup.firstOrNull()?.name ?: UserGroupImpl.getAllUsersGroupNameInLocale()
        created = attachment.created
    }
}
