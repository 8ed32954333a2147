package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject

object IssueFolders {
    /** The project, tag or saved search with that entity id, or the project with that short name. */
    fun findById(id: String?): XdIssueFolder? = id?.let { tryFindById(XdIssueFolder, it) ?: XdProject.findByKey(it) }
}
