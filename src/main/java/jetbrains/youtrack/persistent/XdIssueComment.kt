package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp

class XdIssueComment(entity: Entity) : XdVisibilityEntity(entity) {
    companion object : XdEntityType<XdIssueComment>() {
        fun new(text: String, issue: XdIssue, author: XdUser) = new {
            this.text = text
            this.issue = issue
            this.author = author
            created = System.currentTimeMillis()
        }
    }

    var text by xdBlobStringProp()
    var issue: XdIssue by xdLink0_1()
    var author: XdUser by xdLink0_1()
    var created by xdLongProp()
}
