/*
 * Holds the columns of a flat distribution or transition report for output, converting each stored
 * column with the report's readable projects and the result's value type.
 */
package jetbrains.youtrack.rest.reports

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.distribution.ColumnsDataJson

@XmlRootElement(name = "reportData")
@XmlType(name = "FlatDistributionDataBean")
class FlatDistributionDataBean(report: XdReport<*>, data: ColumnsDataJson) : ReportDataBean(report) {

  /**
   * The column order follows the stored result.
   */
  @XmlElement(name = "xcolumns")
  val xcolumns = data.columns.map { MatrixReportColumnBean(it, report.readableProjects, data.valueType) }

}
