package jetbrains.youtrack.reports.impl.agile.burndown

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.DaysJson
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.XdEntityType

class BurndownReportDataJson(days: List<DaysJson.Day> = emptyList()) : DaysJson(days)

/** The number of issues unresolved at the end of each day. */
class XdBurndownReport(entity: Entity) : XdReport<BurndownReportDataJson>(entity) {
    companion object : XdEntityType<XdBurndownReport>()

    override val dataClass = BurndownReportDataJson::class.java
}
