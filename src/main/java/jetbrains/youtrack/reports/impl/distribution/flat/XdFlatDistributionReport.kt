package jetbrains.youtrack.reports.impl.distribution.flat

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import kotlinx.dnq.XdEntityType

/** The number of issues with each value of its field. */
class XdFlatDistributionReport(entity: Entity) : XdReport<ColumnsDataJson>(entity) {
    companion object : XdEntityType<XdFlatDistributionReport>()

    override val dataClass = ColumnsDataJson::class.java
}
