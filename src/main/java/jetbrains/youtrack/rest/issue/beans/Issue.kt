/*
 * Builds the XML form of one issue. The constructor puts the issue's own values, its comment
 * count, the readable custom fields, its attachments and its sprint field into one list, in that
 * order, and then keeps only the names that shouldInclude accepts. Comment elements are written
 * only when shouldInclude accepts comment.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementRef
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.attachment.findAccessibleAttachments
import jetbrains.youtrack.persistent.comment.findAccessibleComments
import jetbrains.youtrack.rest.event.SprintFieldMarshaller

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.size

/**
 * The issue with the fields that shouldInclude takes by name: its own fields, the custom fields the user may
 * read, its attachments, its sprints and its comments.
 */
@XmlRootElement(name = "issue")
@XmlType(name = "Issue")
@XmlAccessorType(XmlAccessType.FIELD)
class Issue() {
    @XmlAttribute(name = "id")
    var id: String? = null

    /**
     * The entity id is written as its string form.
     */
    @XmlAttribute(name = "entityId")
    var entityId: String? = null

    /** Each field is written as its own class's "field" element. */
    @XmlElementRef
    var field: List<IssueField> = emptyList()

    @XmlElement(name = "comment")
    var comment: List<Comment> = emptyList()

    constructor(issue: XdIssue, wikifyDescription: Boolean, useGlobalLinks: Boolean, shouldInclude: (String) -> Boolean) : this() {
        id = issue.idReadable
        entityId = issue.entityId.toString()
        // When wikifyDescription is set, the markup builder renders the description with
        // stacktraces expanded, no JavaScript, absolute links if useGlobalLinks is set, and
        // markdown if the issue uses it. Otherwise the stored text is sent as it is.
        val description = if (wikifyDescription) markupRenderFactory.createBuilder().contextIssue(issue).expandStacktraces(true)
            .apply { if (useGlobalLinks) absoluteLinks() }.noJs().markdown(issue.usesMarkdown).render(issue) else issue.description
        // ValueField turns a null value into an empty string, so optional values use listOfNotNull
        // to give no value at all. In contrast, a null summary in listOf would write an empty
        // value.
        val own = listOf(
            ValueField("projectShortName", listOf(issue.project.shortName)),
            ValueField("numberInProject", listOf(issue.numberInProject)),
            ValueField("summary", listOf(issue.summary)),
            ValueField("description", listOfNotNull(description)),
            ValueField("created", listOf(issue.created)),
            ValueField("updated", listOf(issue.updated)),
            ValueField("updaterName", listOfNotNull(issue.updatedBy?.login)),
            ValueField("resolved", listOfNotNull(issue.resolved)),
            ValueField("reporterName", listOf(issue.reporter.login)),
            ValueField("votes", listOf(issue.voters.size())),
            ValueField("permittedGroup", listOfNotNull(issue.permittedGroup.firstOrNull()?.name)),
            ValueField("markdown", listOf(issue.usesMarkdown)))
        // Comments are read once. Their count goes into commentsCount, and the same list feeds the
        // comment elements.
        val comments = issue.findAccessibleComments().toList()
        // Only the custom fields that pass the READ check in this issue are kept, in the project's
        // sortedFields order.
        val custom = issue.project.sortedFields.asIterable().filter { it.isAccessibleInIssue(Operation.READ, issue) }.map { CustomFieldValue(issue, it) }
        val attachments = issue.findAccessibleAttachments(Operation.READ).asIterable().toList()
        // Own fields with no values are dropped, but commentsCount is always added, even at 0. The
        // attachments field is added only when there is at least one attachment, and the sprint
        // field only when the marshaller returns one. The shouldInclude filter runs last, over all
        // of these.
        field = (own.filter { it.value.isNotEmpty() } + ValueField("commentsCount", listOf(comments.size)) + custom +
            listOfNotNull(AttachmentField(attachments).takeIf { attachments.isNotEmpty() }, sprintFieldMarshaller.marshall(issue))).filter { shouldInclude(it.name) }
        // The count above includes the comments even when shouldInclude rejects comment and no
        // comment elements are written. The same wikifyDescription flag decides how each comment
        // is rendered.
        comment = if (shouldInclude("comment")) comments.map { Comment(it, wikifyDescription) } else emptyList()
    }
}

/**
 * It is a getter, so ServiceLocator looks the bean up on every access rather than once.
 */
private val sprintFieldMarshaller get() = ServiceLocator.getBean("sprintFieldMarshaller") as SprintFieldMarshaller
