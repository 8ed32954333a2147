/*
 * Builds the XML "comment" element for an issue comment by copying author, issue id, timestamps,
 * the deletion flag and the first permitted group from the entity. getText chooses between
 * rendered markup and raw text. The replies list and the attributes marked as unset keep their
 * defaults, so each bean built from an entity has no nested replies.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.service.markupRenderFactory
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.rest.removeInvalidXmlChars

import kotlinx.dnq.query.firstOrNull

@XmlRootElement(name = "comment")
@XmlType(name = "Comment")
@XmlAccessorType(XmlAccessType.FIELD)
class Comment() {
    @XmlAttribute(name = "id")
    lateinit var id: String
    @XmlAttribute(name = "author")
    lateinit var author: String
    @XmlAttribute(name = "authorFullName")
    lateinit var authorFullName: String
    @XmlAttribute(name = "issueId")
    lateinit var issueId: String
    @XmlAttribute(name = "parentId")
    var parentId: String? = null
    @XmlAttribute(name = "deleted")
    var deleted: Boolean = false
    @XmlAttribute(name = "jiraId")
    var jiraId: String? = null
    @XmlAttribute(name = "text")
    var text: String? = null
    @XmlAttribute(name = "shownForIssueAuthor")
    var shownForIssueAuthor: Boolean = false
    @XmlAttribute(name = "created")
    var created: Long = 0
    @XmlAttribute(name = "updated")
    var updated: Long = 0
    /**
     * Marshals as a "replies" wrapper around nested "comment" elements. The entity constructor
     * never fills it, so that wrapper stays empty.
     */
    @XmlElementWrapper(name = "replies")
    @XmlElement(name = "comment")
    var comment: List<Comment> = emptyList()
    @XmlAttribute(name = "permittedGroup")
    var permittedGroup: String? = null
    /**
     * The true default applies only to the no-arg constructor, because the entity constructor
     * overwrites it with the comment's own flag.
     */
    @XmlAttribute(name = "markdown")
    var markdown: Boolean = true

    constructor(comment: XdIssueComment, wikifyDescription: Boolean) : this() {
        id = comment.entityId.toString()
        author = comment.author.login
        authorFullName = comment.author.fullName
        issueId = comment.issue.idReadable
        // parentId is not set
        deleted = comment.deleted
        // jiraId is not set
        text = getText(comment, wikifyDescription)
        // shownForIssueAuthor is not set
        created = comment.created
        updated = comment.updated
        // Only the first permitted group's name is kept. A comment with no group gets null, and
        // the attribute is then omitted.
        permittedGroup = comment.permittedGroup.firstOrNull()?.name
        markdown = comment.usesMarkdown
    }

    /**
     * With wikifyDescription set, renders the text in the comment's issue context with stack
     * traces expanded, absolute links and no JavaScript, treating it as markdown only when the
     * comment does. Otherwise it returns the raw text without characters that are invalid in XML,
     * and null text becomes an empty string.
     */
    private fun getText(comment: XdIssueComment, wikifyDescription: Boolean) =
            if (wikifyDescription) markupRenderFactory.createBuilder()
                    .contextIssue(comment.issue)
                    .expandStacktraces(true)
                    .absoluteLinks()
                    .noJs()
                    .markdown(comment.usesMarkdown)
                    .render(comment.text) else removeInvalidXmlChars(comment.text ?: "")
}
