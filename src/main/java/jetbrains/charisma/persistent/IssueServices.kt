package jetbrains.charisma.persistent

import java.util.Base64
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Permissions
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd
import kotlinx.dnq.xdIntProp
import jetbrains.youtrack.rest.OldImportUtil
import org.springframework.stereotype.Component

/** Decoded base64 content, from a data URI ("data:image/png;base64,...") or bare base64 (then a PNG image). */
class Base64Attach(val content: ByteArray, val mimeType: String) {
    companion object {
        private val dataUri = Regex("data:([^;,]*)(;base64)?,(.*)", RegexOption.DOT_MATCHES_ALL)

        /** Null when it cannot be decoded. */
        fun createFromString(value: String?): Base64Attach? {
            val match = dataUri.matchEntire(value?.trim() ?: return null)
            return try {
                Base64Attach(Base64.getDecoder().decode((match?.groupValues?.get(3) ?: value).filterNot { it.isWhitespace() }),
                    match?.groupValues?.get(1)?.ifEmpty { null } ?: "image/png")
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }
}

/** The legacy entry points of attachments. */
@Component("issueAttachmentImpl")
class IssueAttachmentImpl {
    /** Limits the attachment to the group; none, or the all-users group, means no limit. */
    fun setPermittedGroup(group: Entity?, attachment: Entity) =
        OldImportUtil.setPermittedGroup(attachment, group)

    companion object {
        /** Whether the current user may attach files to the issue. */
        @JvmStatic
        fun canCreateAttachment(issue: Entity) = issue.toXd<XdIssue>().let {
            it.isAccessible(Operation.READ) && xdLoggedInUser.hasPermissionInProject(Permission.CREATE_ATTACHMENT_ISSUE, it.project)
        }
    }
}

/** While set on the thread, flushed changes make no notifications. */
object SilentApplyEventMarker {
    private val depth = ThreadLocal.withInitial { 0 }

    val isSet get() = depth.get() > 0

    fun add() = depth.set(depth.get() + 1)

    fun remove() = depth.set(depth.get() - 1)
}

val silentApplyEventMarker = SilentApplyEventMarker

val permissions get() = ServiceLocator.getBean("permissions") as Permissions

/** Settings of the whole application, in one entity. */
class XdApplicationMetaData(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdApplicationMetaData>()

    /** The most issues a REST listing gives. */
    var maxExportItems by xdIntProp()
}

/** Made with the initial data, or on first use in an older store. */
val xdApplicationMetaData get() = XdApplicationMetaData.all().firstOrNull() ?: XdApplicationMetaData.new { maxExportItems = 500 }
