package jetbrains.youtrack.persistent

import java.util.Base64
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import org.apache.commons.fileupload.disk.DiskFileItem

/** A file attached to an issue; its content is kept in Base64. */
class XdIssueAttachment(entity: Entity) : XdVisibilityEntity(entity) {
    companion object : XdEntityType<XdIssueAttachment>() {
        fun new(file: DiskFileItem) = new {
            name = file.name
            content = Base64.getEncoder().encodeToString(file.get())
            created = System.currentTimeMillis()
        }
    }

    var name by xdRequiredStringProp()
    var content by xdBlobStringProp()
    var created by xdLongProp()
}
