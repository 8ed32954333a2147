package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.persistent.XdIssueAttachment
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp

class XdIssue(entity: Entity) : XdVisibilityEntity(entity) {
    companion object : XdEntityType<XdIssue>()

    var project: XdProject by xdLink0_1()
    var numberInProject by xdLongProp()
    val attachments by xdLink0_N<XdIssueAttachment>()

    /** The id people use, such as "ABC-12". */
    val idReadable get() = "${project.shortName}-$numberInProject"
}
