/*
 * Pairs the stored report of issues created per day with its data type, IntervalReportDataJson,
 * which holds the days through its DaysJson base.
 */
package jetbrains.youtrack.reports.impl.history.interval

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.DaysJson
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.XdEntityType

/**
 * Every parameter has a default, so Kotlin also gives a no-argument constructor, and an instance
 * built that way has no days.
 */
class IntervalReportDataJson(days: List<DaysJson.Day> = emptyList()) : DaysJson(days)

/** The number of issues created each day. */
open class XdAbstractIntervalReport(entity: Entity) : XdReport<IntervalReportDataJson>(entity) {
    companion object : XdEntityType<XdAbstractIntervalReport>()

    override val dataClass = IntervalReportDataJson::class.java
}
