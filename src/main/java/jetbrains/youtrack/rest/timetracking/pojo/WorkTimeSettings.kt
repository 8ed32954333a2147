/*
 * Exposes work-time settings as a JAXB timesettings bean, with the work days listed inside a
 * workWeek wrapper element.
 */
package jetbrains.youtrack.rest.timetracking.pojo

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings

@XmlRootElement(name = "timesettings")
@XmlType(name = "WorkTimeSettings")
@XmlAccessorType(XmlAccessType.FIELD)
class WorkTimeSettings(settings: XdWorkTimeSettings? = null) {
    /**
     * Gives whole hours by integer division, so 450 minutes gives 7, and missing settings give 0
     * instead of null.
     */
    @XmlElement(name = "hoursADay")
    var hoursADay: Int? = settings?.minutesADay?.div(60) ?: 0

    @XmlElement(name = "minutesADay")
    var minutesADay: Int? = settings?.minutesADay

    @XmlElement(name = "daysAWeek")
    var daysAWeek: Int? = settings?.daysAWeek

    @XmlElementWrapper(name = "workWeek")
    @XmlElement(name = "workDay")
    var workDay: List<Int>? = settings?.workDaysOfWeek?.map { it.ordinal }
}
