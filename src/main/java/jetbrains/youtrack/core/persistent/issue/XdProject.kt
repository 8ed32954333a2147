/*
 * Defines the project entity: an issue folder with a unique name and short name that holds its
 * issues as children. It numbers issues through lastIssueNumber.
 */
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdEntityType<XdProject>() {
        /**
         * Returns the project whose short name equals the key exactly, or null. Short names are
         * unique, so at most one matches.
         */
        fun findByKey(key: String) = query(XdProject::shortName eq key).firstOrNull()
    }

    var name by xdRequiredStringProp(unique = true)
    var shortName by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    var archived by xdBooleanProp()
    /** The number of the project's last issue; the next issue gets the one after it. */
    var lastIssueNumber by xdLongProp()
    val issues by xdChildren0_N<XdIssue>("project")

    /**
     * Narrows a folder search to this one project, in place of every project.
     */
    override val queryProjects get() = XdProject.filter { it == this@XdProject }
}
