package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity

/** An entity added or removed, or a change of an entity's member. */
enum class XdEventType {
    ADD,
    REMOVE,
    UPDATE
}

/** The kind of an event, which tells the marshaller that shows it; the categories are beans. */
open class EventCategory

/** Consecutive events of one author, close in time, shown as one change. */
class EventMerge(val author: Entity, val events: List<Event>, private val lastTimestamp: Long) {
    fun getLastTimestamp() = lastTimestamp
}
