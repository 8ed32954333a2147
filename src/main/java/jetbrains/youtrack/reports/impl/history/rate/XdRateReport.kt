/*
 * Pairs the stored report of issues resolved per day with its data type, RateReportDataJson, whose
 * days the DaysJson base holds.
 */
package jetbrains.youtrack.reports.impl.history.rate

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.DaysJson
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.XdEntityType

/**
 * Its shape matches IntervalReportDataJson, but it is a separate class, and it is the class
 * dataClass names.
 */
class RateReportDataJson(days: List<DaysJson.Day> = emptyList()) : DaysJson(days)

/** The number of issues resolved each day. */
class XdRateReport(entity: Entity) : XdReport<RateReportDataJson>(entity) {
    companion object : XdEntityType<XdRateReport>()

    override val dataClass = RateReportDataJson::class.java
}
