package jetbrains.youtrack.event.persistent

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/**
 * A change in the history of an issue: of its subject (the issue, or a work item of it), by an author at a time,
 * of a category (the name of its category bean). A change of links holds the entities removed and added; a change
 * of a property the "oldValue" and "newValue" properties.
 */
class XdEvent(entity: Entity) : XdEntity(entity), Event {
    companion object : XdEntityType<XdEvent>() {
        fun new(issue: XdIssue, subject: XdEntity, category: String?, member: String?, kind: XdEventType = XdEventType.UPDATE,
                init: XdEvent.() -> Unit = {}) = new {
            this.issue = issue
            this.subject = subject
            this.category = category
            this.member = member
            this.kind = kind.name
            author = xdLoggedInUser
            timestamp = System.currentTimeMillis()
            init()
        }
    }

    var issue: XdIssue? by xdLink0_1()
    var subject: XdEntity? by xdLink0_1()
    var author: XdUser? by xdLink0_1()
    var timestamp by xdLongProp()
    var category by xdStringProp()
    var member by xdStringProp()
    var kind by xdStringProp()
    /** For a link between issues: whether the event's issue is the link's source. */
    var outward by xdBooleanProp()
    val removed by xdLink0_N<XdEntity>()
    val added by xdLink0_N<XdEntity>()

    override fun getTarget() = subject?.entity

    override fun getMemberName() = member

    override fun getType() = XdEventType.valueOf(kind ?: XdEventType.UPDATE.name)

    override fun getRemovedLinks() = removed.entityIterable

    override fun getAddedLinks() = added.entityIterable

    override fun getOldPropertyValue(): Any? = entity.getProperty("oldValue")

    override fun getNewPropertyValue(): Any? = entity.getProperty("newValue")
}

/** The issue's events, newest first. */
fun XdIssue.getEventsReversed(): XdQuery<XdEvent> =
    XdQueryImpl { XdEvent.query(XdEvent::issue eq this).asSequence().sortedByDescending { it.timestamp }.map { it.entity } }
