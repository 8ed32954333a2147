package jetbrains.youtrack.reports.impl.time.simple

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.time.LoggedWorkJson
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

/** The work logged on its issues, grouped by user (its grouping "user", the default) or by work type ("type"). */
class XdTimeReport(entity: Entity) : XdReport<LoggedWorkJson>(entity) {
    companion object : XdEntityType<XdTimeReport>()

    override val dataClass = LoggedWorkJson::class.java
}

object ByUserGrouping {
    const val id = "user"
}

/** The minutes of each group, by the group's name, largest first. */
class TimeReportView(val rows: List<Pair<String, Int>>)

@Component
class TimeReportDataService {
    fun findGrouping(report: XdTimeReport) = report.grouping ?: ByUserGrouping.id

    fun newDataView(report: XdTimeReport, data: LoggedWorkJson) = TimeReportView(data.items
        .groupBy { if (findGrouping(report) == ByUserGrouping.id) it.user else it.type ?: "No type" }
        .map { (name, items) -> name to items.sumOf { it.minutes } }.sortedByDescending { it.second })
}
