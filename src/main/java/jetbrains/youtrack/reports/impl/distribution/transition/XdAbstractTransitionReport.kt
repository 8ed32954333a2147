package jetbrains.youtrack.reports.impl.distribution.transition

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import kotlinx.dnq.XdEntityType

/** The number of changes of its field (the State without one) from each value to each other. */
open class XdAbstractTransitionReport(entity: Entity) : XdReport<ColumnsDataJson>(entity) {
    companion object : XdEntityType<XdAbstractTransitionReport>()

    override val dataClass = ColumnsDataJson::class.java
}
