package jetbrains.youtrack.event.rollback

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.persistent.XdEvent
import kotlinx.dnq.query.asSequence

fun Event.getDebugInfo() = "Event ${(this as? XdEvent)?.entityId} of $target: $type of $memberName, removed $removedLinks, added $addedLinks"

/**
 * Undoes the event on the issue, in the transaction: the old value of a property, the links as they were, and
 * what the event added taken off the issue. Gives the issue as it was before the event.
 */
fun XdIssue.rollback(event: XdEvent): XdIssue {
    val member = event.memberName.orEmpty()
    val removed = event.removed.asSequence().map { it.entity }.toList()
    val added = event.added.asSequence().map { it.entity }.toList()
    when {
        event.category == "workItemCategory" -> event.target?.setLink("issue", null)
        member == "description" -> entity.setBlobString(member, event.oldPropertyValue as String?)
        removed.isEmpty() && added.isEmpty() -> entity.setProperty(member, event.oldPropertyValue as Comparable<*>?)
        member == "tags" || member == "sprints" -> {
            added.forEach { it.deleteLink("issues", entity) }
            removed.forEach { it.addLink("issues", entity) }
        }
        member == "comments" || member == "attachments" -> added.forEach { it.setLink("issue", null) }
        member.startsWith("link:") && !event.outward -> {
            added.forEach { it.deleteLink(member, entity) }
            removed.forEach { it.addLink(member, entity) }
        }
        else -> (if (event.category == "customFieldCategory") "field:$member" else member).let { link ->
            added.forEach { entity.deleteLink(link, it) }
            removed.forEach { entity.addLink(link, it) }
        }
    }
    return this
}
