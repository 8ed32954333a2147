package jetbrains.youtrack.rest.issue.readers

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

/** An issue by its readable id, such as ABC-12; deleted issues are not found. */
@Component
class XdIssueByIdRestStringReader : TransformerStringReader<XdIssue>("xdIssueById") {
    override fun fromString(source: String) = issueByIdProvider.getIssueById(source)?.toXd<XdIssue>()?.takeUnless { it.deleted }
        ?: throw RESTNotFoundException("Issue", source)
}

/** A project by its short name. */
@Component
class ProjectByIdRestStringReader : TransformerStringReader<XdProject>("projectById") {
    override fun fromString(source: String) = XdProject.findByKey(source) ?: throw RESTNotFoundException("Project", source)
}

@Component
class AttachmentByIdRestStringReader : TransformerStringReader<XdIssueAttachment>("attachmentById") {
    override fun fromString(source: String) = byId<XdIssueAttachment>(source) ?: throw RESTNotFoundException("Attachment", source)
}

@Component
class CommentByIdRestStringReader : TransformerStringReader<XdIssueComment>("commentById") {
    override fun fromString(source: String) = byId<XdIssueComment>(source) ?: throw RESTNotFoundException("Comment", source)
}

private inline fun <reified T : XdEntity> byId(id: String) = MemoryStore.findById(id)?.toXd<XdEntity>() as? T
