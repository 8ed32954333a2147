package jetbrains.charisma.customfields.predefined

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdProject

/** A predefined issue field, such as the assignee or the priority. */
interface SuppliedField {
    /** The project's field for it, or null when the project lacks it. */
    fun getProjectField(project: XdProject): XdProjectCustomField?
}
