/*
 * Serves REST endpoints under /current/reports for the logged-in user: listing readable reports,
 * fetching one report with its parameters and optionally its computed data, starting a
 * recalculation, and toggling a per-user pin. Every endpoint checks login first, then read access.
 * getReport chooses which data slot to fill from the report's state and the fields query.
 * toDataJAXB then turns the stored calculation result into a bean that matches the report's type.
 */
package jetbrains.youtrack.rest.reports

import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.RedirectUnauthorized
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.reports.ReportsService
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.XdReportState
import jetbrains.youtrack.reports.impl.agile.burndown.BurndownReportDataJson
import jetbrains.youtrack.reports.impl.agile.burndown.XdBurndownReport
import jetbrains.youtrack.reports.impl.agile.cumulative.CumulativeFlowReportDataJson
import jetbrains.youtrack.reports.impl.agile.cumulative.XdCumulativeFlowReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.history.interval.IntervalReportDataJson
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.history.rate.RateReportDataJson
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import jetbrains.youtrack.reports.impl.time.LoggedWorkJson
import jetbrains.youtrack.reports.impl.time.simple.ByUserGrouping
import jetbrains.youtrack.reports.impl.time.simple.TimeReportDataService
import jetbrains.youtrack.reports.impl.time.simple.XdTimeReport
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.sortedBy

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@Transactional
@Path("/current/reports")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@RedirectUnauthorized
class CurrentReportsResource : Resource {

    /**
     * Supplies the reports visible to the user and their stored results, and starts
     * recalculations.
     */
    @Autowired
    private lateinit var reportsService: ReportsService

    /**
     * Builds the parameters part of the single-report response.
     */
    @Autowired
    private lateinit var reportParameters: ReportParametersRender

    /**
     * Used only for time reports, to find their grouping and build their data view.
     */
    @Autowired
    private lateinit var timeReportsDataService: TimeReportDataService

    @GET
    @Produces("application/json;charset=UTF-8")
    fun `get`(): List<ReportBeanShort> {
        IsLoggedInSecurityConstraint.check()

        // Access needs either READ_REPORT or ADMIN_UPDATE_APP. Lacking both gives a forbidden
        // error before any report is queried.
        if (!xdLoggedInUser.hasPermission(Permission.READ_REPORT)
            && !xdLoggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)) {
            throw ForbiddenException()
        }

        // Sorting runs in the query, ascending by name. The per-report canRead check then runs in
        // memory, so unreadable reports are dropped without changing the order.
        return reportsService.accessibleReports()
            .sortedBy(XdReport<*>::name, true)
            .asIterable()
            .filter { it.canRead() }
            .map { ReportBeanShort(it) }
    }

    @GET
    @Path("/{report}")
    @Produces("application/json;charset=UTF-8")
    fun getReport(@Transformer("reportById") @PathParam("report") report: XdReport<*>,
                  @QueryParam("fields") fields: String?): ReportBean {
        IsLoggedInSecurityConstraint.check()
        assertCanRead(report)
        var data: ReportDataBean? = null
        var oldData: ReportDataBean? = null
        // A null or empty fields parameter returns the report without data. fields is matched by
        // substring, so fields=id,reportData on a READY report fills data.
        if (fields != null && fields.isNotEmpty()) {
            // Because && binds tighter than ||, an ERROR report fills data whenever fields is
            // non-empty, even without reportData. A CALCULATING report fills only oldData, and
            // only when oldData is requested.
            if (fields.contains("reportData") && report.state == XdReportState.READY ||
                report.state == XdReportState.ERROR) {
                data = toDataJAXB(report)
            } else if (fields.contains("oldData") && report.state == XdReportState.CALCULATING) {
                oldData = toDataJAXB(report)
            }

        }
        return ReportWithDataBean(report, reportParameters.parametersOf(report), data, oldData)
    }

    @PUT
    @Path("/{report}/recalculate")
    fun recalculate(@Transformer("reportById") @PathParam("report") report: XdReport<*>): Response {
        IsLoggedInSecurityConstraint.check()
        assertCanRead(report)
        // Only read access is needed to reset the report and start a new calculation. The response
        // is an empty 200 OK.
        reportsService.resetAndTriggerCalculation(report)
        return Response.ok().build()
    }

    @PUT
    @Path("/{report}/togglePinned")
    fun togglePinned(@Transformer("reportById") @PathParam("report") report: XdReport<*>): ReportBeanShort {
        IsLoggedInSecurityConstraint.check()
        assertCanRead(report)
        // The pin flag is kept per user, so this flips it only for the logged-in user.
        xdLoggedInUser.let {
            val isPinned = report.isPinned(it)
            report.setPinned(!isPinned, it)
        }
        return ReportBeanShort(report)
    }

    /**
     * Throws a forbidden error with a localized message when the logged-in user cannot read the
     * report.
     */
    private fun assertCanRead(report: XdReport<*>) {
        if (!report.canRead(xdLoggedInUser)) {
            throw ForbiddenException(localizer.localizedMsg("canRead.You_don_t_have_premissions_to_view_the_requested_report"))
        }
    }

    /**
     * Returns an error bean for ERROR reports and null when no stored result exists. Otherwise it
     * wraps the result in the bean for the report's type, and types not listed also give null.
     * Each branch casts the result, so a result of another type throws ClassCastException.
     */
    private fun toDataJAXB(report: XdReport<*>): ReportDataBean? {
        if (report.state == XdReportState.ERROR) {
            return ReportDataError(report)
        }
        val data = reportsService.tryGetData<Any>(report) ?: return null
        return when (report) {
            is XdElkaReport -> CustomDistributionReportDataBean(report, data as ElkaReportDataJson)
            is XdFlatDistributionReport -> FlatDistributionDataBean(report, data as ColumnsDataJson)
            is XdAbstractTransitionReport -> FlatDistributionDataBean(report, data as ColumnsDataJson)
            is XdAbstractIntervalReport -> IntervalReportDataBean(report, data as IntervalReportDataJson)
            is XdRateReport -> RateReportDataBean(report, data as RateReportDataJson)
            is XdMatrixReport -> MatrixReportDataBean(report, data as MatrixReportDataJson)
            is XdBurndownReport -> BurndownDataBean(report, data as BurndownReportDataJson)
            is XdCumulativeFlowReport -> CumulativeFlowBean(report, data as CumulativeFlowReportDataJson)
            is XdTimeReport -> {
                // perUser is true only when the report's grouping id equals the by-user grouping
                // id.
                val perUser = ByUserGrouping.id == timeReportsDataService.findGrouping(report)
                TimeReportDataBean(report, timeReportsDataService.newDataView(report, data as LoggedWorkJson), perUser)
            }
            else -> null
        }
    }

}
