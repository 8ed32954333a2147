package jetbrains.youtrack.reports.impl.agile.cumulative

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.DaysJson
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.XdEntityType

class CumulativeFlowReportDataJson(days: List<DaysJson.Day> = emptyList()) : DaysJson(days)

/** The number of issues with each value of its field (the State without one) at the end of each day. */
class XdCumulativeFlowReport(entity: Entity) : XdReport<CumulativeFlowReportDataJson>(entity) {
    companion object : XdEntityType<XdCumulativeFlowReport>()

    override val dataClass = CumulativeFlowReportDataJson::class.java
}
