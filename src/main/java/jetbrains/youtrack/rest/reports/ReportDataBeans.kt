/*
 * Defines the JAXB beans that carry a report's calculated data, one subclass per report kind. Each
 * bean is built from the persistent report and, for most kinds, the JSON data object of that kind.
 * ReportDataBean writes the report's entity id, and ReportDataError adds the report's error. The
 * interval, rate, burndown and cumulative flow beans share DaysDataBean; they differ only in their
 * XML type name and in the report and data types their constructors accept. The matrix column and
 * time beans turn numbers into presentations with toValuePresentation, and every property is a val
 * fixed at construction.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.reports.impl.DaysJson
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.agile.burndown.BurndownReportDataJson
import jetbrains.youtrack.reports.impl.agile.burndown.XdBurndownReport
import jetbrains.youtrack.reports.impl.agile.cumulative.CumulativeFlowReportDataJson
import jetbrains.youtrack.reports.impl.agile.cumulative.XdCumulativeFlowReport
import jetbrains.youtrack.reports.impl.distribution.ColumnJson
import jetbrains.youtrack.reports.impl.distribution.matrix.MatrixReportDataJson
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.elka.GroupJson
import jetbrains.youtrack.reports.impl.history.interval.IntervalReportDataJson
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.history.rate.RateReportDataJson
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import jetbrains.youtrack.reports.impl.time.simple.TimeReportView
import jetbrains.youtrack.reports.impl.time.simple.XdTimeReport

/**
 * The data of a report, with its id; the subclasses hold the data of each kind.
 */
@XmlRootElement(name = "reportData")
@XmlType(name = "ReportDataBean")
@XmlAccessorType(XmlAccessType.FIELD)
open class ReportDataBean(report: XdReport<*>) {
    /**
     * Declared in the base class, so every report data element, including the error one, carries
     * reportId.
     */
    @XmlElement(name = "reportId")
    val reportId = report.entityId.toString()
}

/** The data of a report whose calculation failed: why. */
@XmlType(name = "ReportDataError")
class ReportDataError(report: XdReport<*>) : ReportDataBean(report) {
    /**
     * The error is read from the report once, when the bean is built.
     */
    @XmlElement(name = "error")
    val error = report.error
}

/** A number and its text. */
@XmlType(name = "OldValuePresentation")
@XmlAccessorType(XmlAccessType.FIELD)
class OldValuePresentation(@field:XmlElement(name = "value") val value: Number, @field:XmlElement(name = "presentation") val presentation: String)

/** A column of a distribution: its name, value, and the search of its issues in the readable projects. */
@XmlType(name = "MatrixReportColumnBean")
@XmlAccessorType(XmlAccessType.FIELD)
class MatrixReportColumnBean(column: ColumnJson, projects: List<XdProject>, valueType: String?) {
    /**
     * The name is copied as it is from the column.
     */
    @XmlElement(name = "name") val name = column.name
    /**
     * When the caller passes a null valueType, the column value is presented as int.
     */
    @XmlElement(name = "value") val value = column.value.toValuePresentation(valueType ?: "int")
    /**
     * An empty column query gives null, so no query element is written. Otherwise the search is
     * prefixed with the projects: projects A and B with query "State: Open" give "project: A,B
     * State: Open".
     */
    @XmlElement(name = "query") val query = column.query.takeIf { it.isNotEmpty() }
        ?.let { "project: ${projects.joinToString(",") { it.shortName }} $it" }
}

/** A group of a custom distribution: its name, size, and columns. */
@XmlType(name = "GroupDataBean")
@XmlAccessorType(XmlAccessType.FIELD)
class GroupDataBean(group: GroupJson) {
    /**
     * The name and size are copied from GroupJson unchanged.
     */
    @XmlElement(name = "name") val name = group.name
    @XmlElement(name = "size") val size = group.size
    /**
     * The columns are passed through as GroupJson holds them, without toValuePresentation.
     */
    @XmlElement(name = "columns") val columns = group.columns
}

/**
 * Defines the matrix kind's data bean, which writes the two axes and the counts.
 */
@XmlType(name = "MatrixReportDataBean")
class MatrixReportDataBean(report: XdMatrixReport, data: MatrixReportDataJson) : ReportDataBean(report) {
    @XmlElement(name = "xcolumns") val xcolumns = data.xcolumns
    @XmlElement(name = "ycolumns") val ycolumns = data.ycolumns
    /**
     * The axes and counts are copied from the JSON data as they are; unlike
     * MatrixReportColumnBean, nothing here is reshaped.
     */
    @XmlElement(name = "counts") val counts = data.counts
}

/** Counts by day. */
@XmlType(name = "DaysDataBean")
open class DaysDataBean(report: XdReport<*>, data: DaysJson) : ReportDataBean(report) {
    /**
     * The day series that the four day-based subclasses below share.
     */
    @XmlElement(name = "days") val days = data.days
}

@XmlType(name = "IntervalReportDataBean")
class IntervalReportDataBean(report: XdAbstractIntervalReport, data: IntervalReportDataJson) : DaysDataBean(report, data)

@XmlType(name = "RateReportDataBean")
class RateReportDataBean(report: XdRateReport, data: RateReportDataJson) : DaysDataBean(report, data)

@XmlType(name = "BurndownDataBean")
class BurndownDataBean(report: XdBurndownReport, data: BurndownReportDataJson) : DaysDataBean(report, data)

@XmlType(name = "CumulativeFlowBean")
class CumulativeFlowBean(report: XdCumulativeFlowReport, data: CumulativeFlowReportDataJson) : DaysDataBean(report, data)

/** The work logged, by user (perUser) or by work type: each group's name and time. */
@XmlType(name = "TimeReportDataBean")
class TimeReportDataBean(report: XdTimeReport, view: TimeReportView, perUser: Boolean) : ReportDataBean(report) {
    /**
     * Records which grouping the rows use: true for rows by user, false for rows by work type.
     */
    @XmlElement(name = "perUser") val perUser = perUser
    /**
     * Each row becomes a map with a name and a time entry. The minutes are turned into a string
     * and presented as a Period; a row ("Design", 90) gives name Design and the Period
     * presentation of "90".
     */
    @XmlElement(name = "rows") val rows = view.rows.map { (name, minutes) -> mapOf("name" to name, "time" to minutes.toString().toValuePresentation("Period")) }
}
