package jetbrains.youtrack.timetracking

import jetbrains.youtrack.timetracking.persistence.XdWorkTimeSettings
import kotlinx.dnq.query.firstOrNull

val h = "h"

val m = "m"

/** The settings of the store, made on first use with 8 hours a day and 5 days a week, Monday to Friday. */
val workTimeSettings: XdWorkTimeSettings
    get() = XdWorkTimeSettings.all().firstOrNull() ?: XdWorkTimeSettings.new {
        minutesADay = 8 * 60
        daysAWeek = 5
        workDays = "MONDAY,TUESDAY,WEDNESDAY,THURSDAY,FRIDAY"
    }
