package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

object IssueFolders {
    /** The project, tag or saved search with that entity id, or the project with that short name. */
    fun findById(id: String?): XdIssueFolder? = id?.let { MemoryStore.findById(it)?.toXd<XdEntity>() as? XdIssueFolder ?: XdProject.findByKey(it) }
}
