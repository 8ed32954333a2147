package jetbrains.youtrack.commands.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.tryFindById

object IssueIdEncoder {
    /** The issues of a comma-separated list of ids, readable (ABC-12) or entity ids; unknown ones are dropped. */
    fun toIssues(ids: String): Iterable<Entity> = ids.split(',').map { it.trim() }.mapNotNull { id ->
        issueByIdProvider.getIssueById(id) ?: tryFindById(XdIssue, id)?.entity
    }
}

val issueIdEncoder = IssueIdEncoder
