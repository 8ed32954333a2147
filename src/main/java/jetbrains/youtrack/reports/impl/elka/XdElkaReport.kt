package jetbrains.youtrack.reports.impl.elka

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnJson
import kotlinx.dnq.XdEntityType

/** A group of issues with a value of the report's field, and its issues counted by the second field's values. */
class GroupJson(val name: String = "", val size: Int = 0, val columns: List<ColumnJson> = emptyList())

class ElkaReportDataJson(val groups: List<GroupJson> = emptyList())

/** Its issues grouped by its field, each group counted by its second field. */
class XdElkaReport(entity: Entity) : XdReport<ElkaReportDataJson>(entity) {
    companion object : XdEntityType<XdElkaReport>()

    override val dataClass = ElkaReportDataJson::class.java
}
