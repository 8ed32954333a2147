package jetbrains.charisma.persistent.issueFolders

import jetbrains.exodus.entitystore.Entity

/** A folder of issues: a saved search, a tag or a project. */
class IssueFolder(val entity: Entity) {
    /** The store id, which tells the folder's type too. */
    val fqFolderId: String? get() = entity.toIdString()
}

object IssueFoldersMapping {
    fun wrap(folder: Entity) = IssueFolder(folder)
}

val issueFoldersMapping = IssueFoldersMapping
