package jetbrains.youtrack.reports.impl.distribution.matrix

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.XdEntityType

/** The values of its two fields, and the number of issues with each pair: counts[y][x]. */
class MatrixReportDataJson(val xcolumns: List<String> = emptyList(), val ycolumns: List<String> = emptyList(),
                           val counts: List<List<Int>> = emptyList())

/** The number of issues with each pair of values of its field and its second field. */
class XdMatrixReport(entity: Entity) : XdReport<MatrixReportDataJson>(entity) {
    companion object : XdEntityType<XdMatrixReport>()

    override val dataClass = MatrixReportDataJson::class.java
}
