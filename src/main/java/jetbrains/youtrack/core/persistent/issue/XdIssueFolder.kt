package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery

/** A container of issues that scopes a search: a project, a tag or a saved search. */
abstract class XdIssueFolder(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssueFolder>()

    /** The projects the folder covers: all of them, unless a kind of folder knows better. */
    open val queryProjects: XdQuery<XdProject> get() = XdProject.all()
}
