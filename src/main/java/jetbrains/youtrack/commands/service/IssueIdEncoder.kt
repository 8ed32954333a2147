package jetbrains.youtrack.commands.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.api.service.issueByIdProvider

object IssueIdEncoder {
    /** The issues of a comma-separated list of ids, readable (ABC-12) or entity ids; unknown ones are dropped. */
    fun toIssues(ids: String): Iterable<Entity> = ids.split(',').map { it.trim() }.mapNotNull { id ->
        issueByIdProvider.getIssueById(id) ?: MemoryStore.findById(id)?.takeIf { it.type == "Issue" }
    }
}

val issueIdEncoder = IssueIdEncoder
