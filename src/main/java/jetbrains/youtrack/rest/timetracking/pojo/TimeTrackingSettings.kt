/*
 * Copies a project's time-tracking settings into a JAXB settings bean, where enabled becomes an
 * attribute and the estimate and spent-time fields become nested references. With no settings
 * passed, every property stays null.
 */
package jetbrains.youtrack.rest.timetracking.pojo

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.rest.customfields.ProjectCustomFieldRef
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings

@XmlRootElement(name = "settings")
@XmlType(name = "TimeTrackingSettings")
@XmlAccessorType(XmlAccessType.FIELD)
class TimeTrackingSettings(settings: XdTimeTrackingSettings? = null) {
  @XmlAttribute(name = "enabled")
  var enabled: Boolean? = settings?.enabled

  /**
   * JAXB reads these fields directly, so a null reference is simply left out of the XML.
   */
  @XmlElement(name = "estimation")
  var estimation: ProjectCustomFieldRef? = settings?.estimate?.let { ProjectCustomFieldRef(it) }

  @XmlElement(name = "spentTime")
  var spentTime: ProjectCustomFieldRef? = settings?.spentTime?.let { ProjectCustomFieldRef(it) }
}
