/*
 * Defines Spring components that turn a request string into a persistent entity. Each one
 * registers with TransformerStringReader under its own key: xdIssueById, projectById,
 * attachmentById or commentById. The issue, attachment and comment readers throw
 * RESTNotFoundException, with the entity kind and the given string, when the lookup yields null.
 * The project reader leaves its checks to getProjectById in ProjectRestUtil. None of the readers
 * returns null.
 */
package jetbrains.youtrack.rest.issue.readers

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.rest.project.getProjectById
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

/** An issue by its readable id, such as ABC-12; deleted issues are not found. */
@Component
class XdIssueByIdRestStringReader : TransformerStringReader<XdIssue>("xdIssueById") {
    /**
     * takeUnless maps a deleted issue to null, so it raises the same not-found error as an id that
     * matches nothing.
     */
    override fun fromString(source: String) = issueByIdProvider.getIssueById(source)?.toXd<XdIssue>()?.takeUnless { it.deleted }
        ?: throw RESTNotFoundException("Issue", source)
}

/** A project by its short name. */
@Component
class ProjectByIdRestStringReader : TransformerStringReader<XdProject>("projectById") {
    /**
     * getProjectById checks existence through assertExist and returns a non-null project.
     */
    override fun fromString(source: String) = getProjectById(source)
}

@Component
class AttachmentByIdRestStringReader : TransformerStringReader<XdIssueAttachment>("attachmentById") {
    /**
     * tryFindById looks the attachment up by its entity id string; a null result becomes a
     * not-found error naming Attachment.
     */
    override fun fromString(source: String) = tryFindById(XdIssueAttachment, source) ?: throw RESTNotFoundException("Attachment", source)
}

@Component
class CommentByIdRestStringReader : TransformerStringReader<XdIssueComment>("commentById") {
    /**
     * Works like the attachment reader, but for comments.
     */
    override fun fromString(source: String) = tryFindById(XdIssueComment, source) ?: throw RESTNotFoundException("Comment", source)
}
