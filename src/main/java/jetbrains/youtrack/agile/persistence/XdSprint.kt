package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

/** A sprint of an agile board, holding issues. */
class XdSprint(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdSprint>()

    var name by xdStringProp()
    val issues by xdLink0_N<XdIssue>()

    val sprintId get() = entityId.toString()

    /** Seen by those who may read one of its issues. */
    fun isAccessible(operation: Operation) = issues.asSequence().any { it.isAccessible(operation) }
}

val XdIssue.sprints: XdQuery<XdSprint> get() = XdSprint.filter { this@sprints in it.issues.toList() }
