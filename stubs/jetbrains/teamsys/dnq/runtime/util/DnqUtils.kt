// Stand-in for the maker's entity layer runtime: the current session and the persistent classes, for Java callers.
package jetbrains.teamsys.dnq.runtime.util

import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.springframework.configuration.runtime.ServiceLocator

object DnqUtils {
    /** The session of the open transaction: its flush flushes MemoryStore. */
    @JvmStatic
    fun getCurrentTransientSession() = TransientStoreSession { MemoryStore.flush() }

    /** The singleton of the entity type's persistent class: the bean named e.g. "issueAttachmentImpl" for "IssueAttachment". */
    @JvmStatic
    fun getPersistentClassInstance(@Suppress("UNUSED_PARAMETER") e: Entity?, entityType: String): Any =
        ServiceLocator.getBean(entityType.replaceFirstChar { it.lowercaseChar() } + "Impl")
}
