package jetbrains.youtrack.event.category.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.persistent.XdEvent
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.tryFindById

/** The type of a link, and whether the event's issue is its source. */
class LinkDirection(private val linkPrototype: Entity, private val outward: Boolean) {
    fun linkPrototype() = linkPrototype

    fun outward() = outward
}

/** The events of links between issues, whose member names the link type ("link:" and its id). */
class LinksCategory : EventCategory() {
    fun getLinkDirection(event: Event): LinkDirection? = event.memberName?.removePrefix("link:")
        ?.let { tryFindById(XdIssueLinkPrototype, it) }?.let { LinkDirection(it.entity, (event as XdEvent).outward) }

    /** How the event's issue relates to the others, such as "depends on". */
    fun getRoleName(direction: LinkDirection): String? = tryFindById(XdIssueLinkPrototype, direction.linkPrototype().toIdString())?.let {
        if (direction.outward() || !it.directed) it.sourceToTarget else it.targetToSource
    }
}
