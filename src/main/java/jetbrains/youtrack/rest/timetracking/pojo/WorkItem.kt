/*
 * Flattens one issue work item into a JAXB workItem bean with its REST URL, id string, timestamps,
 * duration, description, author and work type, and with no item every property stays null. Only
 * the work date goes through the private time-zone helper, which reads the current user while the
 * bean is being built.
 */
package jetbrains.youtrack.rest.timetracking.pojo

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.core.dates.shiftTimeToZone
import jetbrains.youtrack.rest.timetracking.oldRestURL
import jetbrains.youtrack.rest.user.beans.UserRef
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import org.joda.time.DateTimeZone

@XmlRootElement(name = "workItem")
@XmlType(name = "WorkItem")
@XmlAccessorType(XmlAccessType.FIELD)
class WorkItem(workItem: XdIssueWorkItem? = null) {
  @XmlAttribute(name = "url")
  var url: String? = workItem?.oldRestURL?.toString()

  @XmlElement(name = "id")
  var id: String? = workItem?.entity?.toIdString()

  /**
   * Shifted into the caller's zone, unlike created and updated, which keep their stored values.
   */
  @XmlElement(name = "date")
  var date: Long? = toUserTimezone(workItem?.date)

  @XmlElement(name = "created")
  var created: Long? = workItem?.created

  @XmlElement(name = "updated")
  var updated: Long? = workItem?.updated

  @XmlElement(name = "duration")
  var duration: Int? = workItem?.duration

  @XmlElement(name = "description")
  var description: String? = workItem?.description

  @XmlElement(name = "author")
  var author: UserRef? = workItem?.let{ UserRef(workItem.author) }

  @XmlElement(name = "worktype")
  var worktype: WorkItemType? = workItem?.type?.let{ WorkItemType(it) }

  // Shifts a UTC timestamp into the current user's time zone.
  private fun toUserTimezone(time: Long?): Long? {
    // A missing date stays null, so the current user is not consulted.
    if (time == null) {
      return null
    }
    // Because the zone comes from the current user's profile, the same item can give different
    // date values for different callers.
    val timezone = currentUser.generalProfile.timeZone
    return shiftTimeToZone(time, DateTimeZone.UTC, timezone)
  }
}
