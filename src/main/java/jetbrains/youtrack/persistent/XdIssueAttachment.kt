/*
 * Makes issue attachments from uploaded disk files or base64 images, stamped with the logged-in
 * user and the current time, and hands the bytes to persistentFileService just after the entity is
 * created; delete drops those bytes before the entity itself. Visibility narrows to listed users
 * and permitted groups only when at least one user is listed, and access follows the owning issue.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.main.persistentFileService
import jetbrains.charisma.persistent.Base64Attach
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.fileupload.disk.DiskFileItem
import org.apache.commons.io.FilenameUtils

/** A file attached to an issue, made by the current user; persistentFileService keeps its content. */
class XdIssueAttachment(entity: Entity) : XdVisibilityEntity(entity) {
    companion object : XdEntityType<XdIssueAttachment>() {
        fun new(file: DiskFileItem) = new(file.name, file.contentType, file.get())

        fun new(attach: Base64Attach): XdIssueAttachment? = new("image", attach.mimeType, attach.content)

        /**
         * Both public builders funnel here, so every attachment gets its author and created time
         * set the same way before its content is written.
         */
        private fun new(name: String, mimeType: String?, content: ByteArray) = new {
            this.name = name
            this.mimeType = mimeType
            author = xdLoggedInUser
            created = System.currentTimeMillis()
        }.also { persistentFileService.write(it, content) }
    }

    var name by xdRequiredStringProp()
    var mimeType by xdStringProp()
    var created by xdLongProp()
    var author: XdUser? by xdLink0_1()
    var issue: XdIssue? by xdLink0_1()
    /** The users who see it besides the permitted groups' members; with neither, everyone does. */
    val permittedUser by xdLink0_N<XdUser>()

    /**
     * The text after the last dot, so "log.txt" gives "txt"; with no dot FilenameUtils gives an
     * empty string.
     */
    val extension: String? get() = FilenameUtils.getExtension(name)

    fun withName(name: String) = apply { this.name = name }

    /**
     * If user A is listed, user B is refused unless in a permitted group, even where the base rule
     * would allow B.
     */
    override fun isVisibleTo(user: XdUser) = permittedUser.toList().let { users ->
        if (users.isEmpty()) super.isVisibleTo(user) else user in users || permittedGroup.toList().any { user.isInGroup(it) }
    }

    /** Within an issue, which must be readable; an attachment on no issue is its author's alone. */
    fun isAccessible(operation: Operation) = issue?.let {
        it.isAccessible(Operation.READ) && isAccessible(operation, it.project, author, Permission.CREATE_ATTACHMENT_ISSUE)
    } ?: (author == xdLoggedInUser)

    override fun delete() {
        persistentFileService.delete(this)
        super.delete()
    }
}
