/*
 * Holds the data of a custom distribution report for XML or JSON output, converting each group of
 * the stored result into a GroupDataBean.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.elka.ElkaReportDataJson
import jetbrains.youtrack.reports.impl.elka.XdElkaReport

@XmlRootElement(name = "reportData")
@XmlType(name = "CustomDistributionReportDataBean")
class CustomDistributionReportDataBean(report: XdElkaReport, data: ElkaReportDataJson) : ReportDataBean(report) {
    /**
     * Built once when the bean is created, keeping the order of the result's groups.
     */
    @XmlElement(name = "groups")
    val groups = data.groups.map { GroupDataBean(it) }
}
