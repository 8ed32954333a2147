// Plain stand-in for the product's report calculation: computes each kind of report from the issues of its
// projects (not deleted, not drafts): counts of issues by field values for the distributions, counts by day for
// the history, burndown and cumulative flow, and the work logged for the time report.
package jetbrains.youtrack.reports.calculation

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.renderValue
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.persistent.XdEvent
import jetbrains.youtrack.event.persistent.getEventsReversed
import jetbrains.youtrack.reports.impl.DaysJson
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.agile.burndown.BurndownReportDataJson
import jetbrains.youtrack.reports.impl.agile.burndown.XdBurndownReport
import jetbrains.youtrack.reports.impl.agile.cumulative.CumulativeFlowReportDataJson
import jetbrains.youtrack.reports.impl.agile.cumulative.XdCumulativeFlowReport
import jetbrains.youtrack.reports.impl.distribution.ColumnJson
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.elka.GroupJson
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.history.interval.IntervalReportDataJson
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.history.rate.RateReportDataJson
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import jetbrains.youtrack.reports.impl.time.LoggedWorkJson
import jetbrains.youtrack.reports.impl.time.simple.XdTimeReport
import jetbrains.youtrack.timetracking.persistence.getWorkItems
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

private const val DAY = 24 * 60 * 60 * 1000L
private const val NONE = "No value"

object ReportCalculator {
    fun calculate(report: XdReport<*>): Any {
        val issues = report.projects.asSequence().flatMap { it.issues.asSequence() }.filter { !it.deleted && !it.isDraft }.toList()
        val field = { report.field ?: throw IllegalStateException("The report has no field") }
        return when (report) {
            is XdElkaReport -> ElkaReportDataJson(issues.groupBy { valueOf(it, field()) }.map { (name, group) ->
                GroupJson(name, group.size, report.secondField?.let { columns(group, it) }.orEmpty())
            })
            is XdFlatDistributionReport -> ColumnsDataJson(columns(issues, field()))
            is XdAbstractTransitionReport -> ColumnsDataJson(issues.flatMap { transitions(it, report.field ?: state) }
                .groupingBy { (from, to) -> "$from → $to" }.eachCount().map { (name, count) -> ColumnJson(name, count.toString()) })
            is XdMatrixReport -> {
                val second = report.secondField ?: throw IllegalStateException("The report has no second field")
                val (xs, ys) = names(issues, field()) to names(issues, second)
                MatrixReportDataJson(xs, ys, ys.map { y -> xs.map { x -> issues.count { valueOf(it, field()) == x && valueOf(it, second) == y } } })
            }
            is XdAbstractIntervalReport -> IntervalReportDataJson(days(report, issues) { day -> mapOf("created" to issues.count { it.created in day }) })
            is XdRateReport -> RateReportDataJson(days(report, issues) { day -> mapOf("resolved" to issues.count { it.resolved?.let { time -> time in day } == true }) })
            is XdBurndownReport -> BurndownReportDataJson(days(report, issues) { day ->
                mapOf("remaining" to issues.count { it.created <= day.last && (it.resolved ?: Long.MAX_VALUE) > day.last })
            })
            is XdCumulativeFlowReport -> CumulativeFlowReportDataJson(days(report, issues) { day ->
                issues.filter { it.created <= day.last }.groupingBy { valueAt(it, report.field ?: state, day.last) }.eachCount()
            })
            is XdTimeReport -> LoggedWorkJson(issues.flatMap { issue ->
                issue.getWorkItems().map { LoggedWorkJson.Item(it.author.login, it.type?.name, issue.idReadable, it.duration) }
            })
            else -> throw IllegalStateException("No calculation for ${report.javaClass.simpleName}")
        }
    }

    private val state get() = XdCustomFieldPrototype.filter { it.predefinedName eq "State" }.firstOrNull()!!

    private fun name(value: XdEntity?) = value?.let { renderValue(it, DetalizationLevel.API) } ?: NONE

    private fun valueOf(issue: XdIssue, field: XdAbstractCustomFieldPrototype) = name(field.getValues(issue).firstOrNull())

    /** The values of the field's bundles in their order, then those found only on the issues. */
    private fun names(issues: List<XdIssue>, field: XdCustomFieldPrototype) =
        ((field.instances.asSequence().mapNotNull { it.bundle as? XdFieldBundle }.flatMap { bundle ->
            bundle.children.asSequence().sortedBy { it.ordinal }.map { name(it) }
        }) + issues.map { valueOf(it, field) }).distinct().toList()

    private fun columns(issues: List<XdIssue>, field: XdCustomFieldPrototype) = names(issues, field).map { value ->
        ColumnJson(value, issues.count { valueOf(it, field) == value }.toString(), if (value == NONE) "" else "${field.name}: {$value}")
    }

    /** The field's changes on the issue, oldest first: each from the value removed to the value added. */
    private fun changes(issue: XdIssue, field: XdAbstractCustomFieldPrototype) = issue.getEventsReversed().asSequence().toList().asReversed()
        .filter { it.category == "customFieldCategory" && it.memberName == field.entityId.toString() }

    private fun transitions(issue: XdIssue, field: XdAbstractCustomFieldPrototype) = changes(issue, field).map { event ->
        name(event.removed.asSequence().firstOrNull()) to name(event.added.asSequence().firstOrNull())
    }

    /** The field's value on the issue at the time: the one last set by then, or the one before its first change. */
    private fun valueAt(issue: XdIssue, field: XdAbstractCustomFieldPrototype, time: Long): String {
        val changes = changes(issue, field)
        val last: XdEvent = changes.lastOrNull { it.timestamp <= time } ?: return changes.firstOrNull()
            ?.let { name(it.removed.asSequence().firstOrNull()) } ?: valueOf(issue, field)
        return name(last.added.asSequence().firstOrNull())
    }

    /** The days of the report's range (UTC), by default from the first issue's creation to today. */
    private fun days(report: XdReport<*>, issues: List<XdIssue>, counts: (LongRange) -> Map<String, Int>): List<DaysJson.Day> {
        val from = (report.from ?: issues.minOfOrNull { it.created } ?: System.currentTimeMillis()) / DAY * DAY
        val to = report.to ?: System.currentTimeMillis()
        return generateSequence(from) { it + DAY }.takeWhile { it <= to }.map { DaysJson.Day(it, counts(it until it + DAY)) }.toList()
    }
}
