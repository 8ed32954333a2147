package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.persistent.XdEvent
import jetbrains.youtrack.persistent.XdIssueAttachment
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
    /** An event of the target's work items or attachments, by what was added. */
    override fun importAddEvent(target: Entity, added: Entity, author: Entity, timestamp: Long) {
        val value = added.toXd<XdEntity>()
        XdEvent.new {
            this.target = target.toXd()
            this.author = author.toXd()
            this.timestamp = timestamp
            memberName = when (value) {
                is XdIssueWorkItem -> "workItems"
                is XdIssueAttachment -> "attachments"
                else -> added.type
            }
            this.added.add(value)
        }
    }
}
