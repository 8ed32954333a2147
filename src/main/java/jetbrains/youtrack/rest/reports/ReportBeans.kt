package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.reports.impl.XdReport
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

/**
 * A report: its id, name, kind (the entity type) and state, and whether the current user pinned it.
 */
@XmlRootElement(name = "report")
@XmlType(name = "ReportBeanShort")
@XmlAccessorType(XmlAccessType.FIELD)
open class ReportBeanShort(report: XdReport<*>? = null) {
    @XmlElement(name = "id") var id: String? = report?.entityId?.toString()
    @XmlElement(name = "name") var name: String? = report?.name
    @XmlElement(name = "type") var type: String? = report?.entity?.type
    @XmlElement(name = "state") var state: String? = report?.state?.name
    @XmlElement(name = "pinned") var pinned: Boolean? = report?.isPinned(xdLoggedInUser)
}

/**
 * A report with its owner and the users it is shared with.
 */
@XmlType(name = "ReportBean")
open class ReportBean(report: XdReport<*>? = null) : ReportBeanShort(report) {
    @XmlElement(name = "owner") var owner: String? = report?.owner?.login
    @XmlElement(name = "sharedWith") var sharedWith: List<String>? = report?.sharedWith?.asSequence()?.map { it.login }?.toList()
}

/**
 * A report with its parameters, its data, and its last data while it is calculated again.
 */
@XmlType(name = "ReportWithDataBean")
class ReportWithDataBean(report: XdReport<*>? = null, parameters: ReportParametersBean? = null,
                         data: ReportDataBean? = null, oldData: ReportDataBean? = null) : ReportBean(report) {
    @XmlElement(name = "parameters") var parameters: ReportParametersBean? = parameters
    @XmlElement(name = "reportData") var reportData: ReportDataBean? = data
    @XmlElement(name = "oldData") var oldData: ReportDataBean? = oldData
}

/**
 * What a report is calculated from: its projects, fields, day range and grouping.
 */
@XmlType(name = "ReportParameters")
@XmlAccessorType(XmlAccessType.FIELD)
class ReportParametersBean(@field:XmlElement(name = "projects") var projects: List<String> = emptyList(),
                           @field:XmlElement(name = "field") var field: String? = null,
                           @field:XmlElement(name = "secondField") var secondField: String? = null,
                           @field:XmlElement(name = "range") var range: FixedTimeRangeBean? = null,
                           @field:XmlElement(name = "grouping") var grouping: String? = null)

@Component
class ReportParametersRender {
    fun parametersOf(report: XdReport<*>) = ReportParametersBean(report.readableProjects.map { it.shortName }, report.field?.name,
        report.secondField?.name, FixedTimeRangeBean(report.from, report.to).takeIf { it.from != null || it.to != null }, report.grouping)
}

/** A report by its entity id. */
@Component
class ReportByIdRestStringReader : TransformerStringReader<XdReport<*>>("reportById") {
    override fun fromString(source: String) = tryFindById(XdReport, source) ?: throw RESTNotFoundException("Report", source)
}
