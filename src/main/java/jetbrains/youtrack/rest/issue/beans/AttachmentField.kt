/*
 * Wraps an issue's attachments as a "field" element named "attachments", turning each attachment
 * entity into an AttachmentFieldValue so they marshal as repeated "value" children.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdIssueAttachment

@XmlRootElement(name = "field")
@XmlType(name = "AttachmentField")
@XmlAccessorType(XmlAccessType.FIELD)
class AttachmentField() : IssueField("attachments") {
    @XmlElement(name = "value")
    lateinit var value: List<AttachmentFieldValue>

    /**
     * Keeps the iterable's order, and an empty iterable gives an empty list.
     */
    constructor(attachments: Iterable<XdIssueAttachment>) : this() {
        value = attachments.map { AttachmentFieldValue(it) }
    }
}
