/*
 * Represents one attachment as a "value" element whose text is the attachment name, with the
 * entity id and download URL as attributes. The no-arg constructor leaves all three unset.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import jetbrains.charisma.main.persistentFileService
import jetbrains.youtrack.persistent.XdIssueAttachment

@XmlRootElement(name = "value")
@XmlType(name = "AttachmentFieldValue")
@XmlAccessorType(XmlAccessType.FIELD)
class AttachmentFieldValue() {
    @XmlAttribute(name = "id")
    lateinit var id: String
    @XmlAttribute(name = "url")
    lateinit var url: String
    @XmlValue
    lateinit var value: String

    /**
     * Only this constructor assigns the lateinit fields, so reading one on a bean built with the
     * no-arg constructor throws.
     */
    constructor(attachment: XdIssueAttachment) : this() {
        id = attachment.entityId.toString()
        url = persistentFileService.urlOf(attachment, null, null, false)
        value = attachment.name
    }
}
