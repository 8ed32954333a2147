package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/** A container of issues that scopes a search: a project, a tag or a saved search. */
abstract class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssueFolder>()
}
