/*
 * Turns a single add or remove event on an issue work item into a JAXB change record with
 * "removed" and "added" lists of work items. Both lists are filled once, at construction, from the
 * event type. A REMOVE event puts its target in removed, an ADD event puts it in added, and the
 * other list stays empty. Field access makes JAXB serialize the two properties directly.
 */
package jetbrains.youtrack.rest.event.marshaller

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.timetracking.pojo.WorkItem
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.toXd

@XmlRootElement(name = "linkChange")
@XmlType(name = "WorkItemsChange")
@XmlAccessorType(XmlAccessType.FIELD)
class WorkItemsChangeVO(event: Event? = null) : ChangeVO(event) {
  @XmlElement(name = "removed")
  var removed = removedOf(event!!)

  @XmlElement(name = "added")
  var added = addedOf(event!!)

  private fun removedOf(e: Event): List<WorkItem>? {
    // The target is wrapped in a one-element query so both branches share the same map-to-WorkItem
    // pipeline. For any event type other than REMOVE this yields an empty list, not null.
    return (if (e.type == XdEventType.REMOVE) queryOf(XdIssueWorkItem, e.target.toXd<XdIssueWorkItem>()) else emptyQuery(XdIssueWorkItem))
      .asSequence()
      .map { WorkItem(it) }
      .toList()
  }

  private fun addedOf(e: Event): List<WorkItem>? {
    // Same scheme as removedOf but keyed on ADD, so one event never fills both lists.
    return (if (e.type == XdEventType.ADD) queryOf(XdIssueWorkItem, e.target.toXd<XdIssueWorkItem>()) else emptyQuery(XdIssueWorkItem))
      .asSequence()
      .map { WorkItem(it) }
      .toList()
  }
}
