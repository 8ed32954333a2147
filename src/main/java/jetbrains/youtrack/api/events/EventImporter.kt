package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.persistent.XdEvent
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/** Writes the events of imported changes, which happen while live events are muted. */
interface EventImporter {
    fun importAddEvent(target: Entity, added: Entity, author: Entity, timestamp: Long)
}

@Component("eventImporter")
class EventImporterImpl : EventImporter {
    /** The event the issue listener writes for a work item made, or for an attachment added to the issue. */
    override fun importAddEvent(target: Entity, added: Entity, author: Entity, timestamp: Long) {
        val issue = target.toXd<XdIssue>()
        when (val value = added.toXd<XdEntity>()) {
            is XdIssueWorkItem -> XdEvent.new(issue, value, "workItemCategory", null, XdEventType.ADD)
            else -> XdEvent.new(issue, issue, "attachmentsCategory", "attachments") { this.added.add(value) }
        }.apply {
            this.author = author.toXd()
            this.timestamp = timestamp
        }
    }
}
