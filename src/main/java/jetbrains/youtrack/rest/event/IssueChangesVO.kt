/*
 * Builds an issue's change history for XML. The constructor walks the issue's events from oldest
 * to newest, splits them into merges and turns each merge into a MergeChangesVO. Each
 * MergeChangesVO holds the merge's readable added comments and the fields its other visible events
 * changed. Field output comes from the EventMarshaller bean whose category matches the event's
 * category. An event with no category gets a plain old/new ChangeFieldVO instead.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.persistent.XdEvent
import jetbrains.youtrack.event.persistent.getEventsReversed
import jetbrains.youtrack.eventSource.eventMergeProvider
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.rest.event.marshaller.EventMarshaller
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * The history of an issue, oldest first: one change for each run of events by one author that follow each other
 * within the merge idle time, with the fields the events changed that the user may read, and the comments added.
 */
@XmlRootElement(name = "changes")
@XmlType(name = "IssueChanges")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueChangesVO() {
    /**
     * The no-argument constructor leaves this list empty, as JAXB needs.
     */
    @XmlElement(name = "change")
    var change: List<MergeChangesVO> = emptyList()

    constructor(issue: XdIssue) : this() {
        // All EventMarshaller beans are fetched once and reused for every event below.
        val marshallers = ServiceLocator.getBeans(EventMarshaller::class.java)
        val merges = ArrayList<MutableList<XdEvent>>()
        // getEventsReversed yields the newest event first. Reversing it makes the walk go from
        // oldest to newest, which the gap test below relies on.
        for (event in issue.getEventsReversed().asSequence().toList().asReversed()) {
            val last = merges.lastOrNull()?.last()
            // A new merge starts at the first event, when the author changes, or when the gap from
            // the previous event exceeds mergeIdleTime. For example, with an idle time of 60 and
            // one author's events at 0, 50 and 130, the gap of 80 splits them into [0, 50] and
            // [130].
            if (last == null || last.author != event.author || event.timestamp - last.timestamp > eventMergeProvider.mergeIdleTime) merges.add(ArrayList())
            merges.last().add(event)
        }
        // Merges whose author is null are dropped. All events of a merge share one author, so
        // testing the first event is enough, and the !! below cannot fail. Comments added by the
        // merge's comments events are kept unless they are deleted or fail the READ check.
        change = merges.filter { it.first().author != null }.map { events ->
            val comments = events.filter { it.memberName == "comments" }.flatMap { it.added.asSequence().toList() }
                .map { it as XdIssueComment }.filter { !it.deleted && it.isAccessible(Operation.READ) }
            // Comments events feed only the comments. Every other event has to pass isVisible, and
            // mapNotNull drops any event that gives no field.
            val fields = events.filter { it.memberName != "comments" && it.isVisible(issue) }.mapNotNull { event ->
                val category = event.category?.let { ServiceLocator.getBean(it) }
                // A marshaller is matched when its category is the same object as the bean named
                // by the event's category. If no marshaller matches or it returns null, a
                // ChangeFieldVO is made only for an event with no category, so any other event is
                // left out. listOfNotNull turns a null old or new value into no element.
                marshallers.firstOrNull { it.category === category }?.marshallCompat(event)
                    ?: ChangeFieldVO(event.memberName, listOfNotNull(event.oldPropertyValue?.toString()), listOfNotNull(event.newPropertyValue?.toString()))
                        .takeIf { category == null }
            }
            // The merge's time is the timestamp of its last event.
            MergeChangesVO(EventMerge(events.first().author!!.entity, events, events.last().timestamp), comments, fields)
        }
    }

    /** A custom field's events need the field readable in the issue. */
    private fun XdEvent.isVisible(issue: XdIssue) = category != "customFieldCategory" ||
        issue.project.sortedFields.asSequence().firstOrNull { it.prototype.entityId.toString() == memberName }?.isAccessibleInIssue(Operation.READ, issue) == true
}
