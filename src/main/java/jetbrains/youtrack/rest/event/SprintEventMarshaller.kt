/*
 * Turns sprint link events into two response shapes: marshall builds a SprintChangeVO from sprint
 * ids, and marshallCompat builds a SprintChangeFieldVO from id and name pairs. Spring registers
 * the class as a component and injects the event category it reports.
 */
package jetbrains.youtrack.rest.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.rest.event.marshaller.EventMarshaller
import jetbrains.youtrack.rest.issue.beans.SprintFieldValue

import kotlinx.dnq.toXd

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class SprintEventMarshaller : EventMarshaller {

  @Autowired
  private lateinit var sprintCategory: EventCategory

  override fun getCategory() = sprintCategory

  override fun marshall(event: Event): ChangeVO {
    // Links are mapped in order, one sprint id per link, so an event with no links gives empty
    // lists rather than nulls.
    val removed = event.removedLinks.map { it.toXd<XdSprint>().sprintId }
    val added = event.addedLinks.map { it.toXd<XdSprint>().sprintId }

    return SprintChangeVO(removed, added, event)
  }

  override fun marshallCompat(event: Event): CompatibleFieldVO {
    val removed = event.removedLinks.map(::toSprintFieldValue)
    val added = event.addedLinks.map(::toSprintFieldValue)

    return SprintChangeFieldVO(removed, added)
  }

  private fun toSprintFieldValue(it: Entity): SprintFieldValue {
    val sprint = it.toXd<XdSprint>()
    return SprintFieldValue(sprint.sprintId, sprint.name)
  }
}
