package jetbrains.youtrack.reports

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.reports.calculation.ReportCalculator
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportState
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class ReportsService {
    private val mapper = ObjectMapper()

    /** The current user's own reports and those shared with them. */
    fun accessibleReports(): XdQuery<XdReport<*>> = xdLoggedInUser.let { user -> XdReport.filter { it.owner == user || user in it.sharedWith.toList() } }

    /** Marks the report as calculating and calculates it in the background; its last data stays until then. */
    fun resetAndTriggerCalculation(report: XdReport<*>) {
        report.state = XdReportState.CALCULATING
        userActionJobContainer.getOrCreateJob(Runnable { transactional { calculate(report) } }, "Calculate report ${report.name}", arrayOf(report.entity))
    }

    /** The data last calculated; a report never calculated is calculated now. */
    @Suppress("UNCHECKED_CAST")
    fun <T> tryGetData(report: XdReport<*>): T? {
        if (report.data == null && report.state == XdReportState.READY) calculate(report)
        return report.data?.let { mapper.readValue(it, report.dataClass) as T }
    }

    private fun calculate(report: XdReport<*>) = try {
        report.data = mapper.writeValueAsString(ReportCalculator.calculate(report))
        report.state = XdReportState.READY
    } catch (e: IllegalStateException) {
        report.error = e.message
        report.state = XdReportState.ERROR
    }
}
