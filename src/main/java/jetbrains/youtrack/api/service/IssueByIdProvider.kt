package jetbrains.youtrack.api.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.query.asSequence

object IssueByIdProvider {
    /** The issue with the readable id, such as "ABC-12", or null. */
    fun getIssueById(id: String?): Entity? = XdIssue.all().asSequence().firstOrNull { it.idReadable == id }?.entity
}

val issueByIdProvider = IssueByIdProvider
