/*
 * Wraps IssueAttachment beans in a "fileUrls" root element, with one "fileUrl" child per
 * attachment in the entities' iteration order.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdIssueAttachment

@XmlRootElement(name = "fileUrls")
@XmlType(name = "IssueAttachments")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueAttachments() {
    @XmlElement(name = "fileUrl")
    lateinit var fileUrl: List<IssueAttachment>

    constructor(attachments: Iterable<XdIssueAttachment>) : this() {
        fileUrl = attachments.map { IssueAttachment(it) }
    }
}
