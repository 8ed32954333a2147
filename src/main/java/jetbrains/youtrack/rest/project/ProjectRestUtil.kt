/*
 * Holds helpers that look projects up by short name and read lists of names from a project's
 * custom-field bundles for REST responses. The two lookups call XdProject.findByKey and
 * assertExist, and they differ only in the boolean they pass. The bundle readers return null when
 * the project has no such field. The two assignee lists share one private reader of the users
 * bundle.
 */
package jetbrains.youtrack.rest.project

import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.customfields.predefined.issueSubsystem
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.project.beans.Sub
import kotlinx.dnq.query.asSequence

/**
 * Passes false to assertExist, the opposite of getProjectById below.
 */
fun checkProjectDoesntExist(shortName: String) = assertExist("Project", XdProject.findByKey(shortName), shortName, false)

fun getProjectById(id: String): XdProject {
    val project = XdProject.findByKey(id)
    assertExist("Project", project, id, true)
    // The !! makes the return type non-null; a null that got past assertExist would surface here
    // as a NullPointerException.
    return project!!
}

/** The names in the bundles of the project's version fields, comma-separated; null without such fields. */
fun XdProject.getVersions(): String? = sortedFields.asSequence().filter { it.prototype.type.valueType == "version" }
    .flatMap { (it.bundle as XdFieldBundle).children.asSequence().map { version -> version.name } }.distinct().joinToString(", ").ifEmpty { null }

/**
 * Returns null when the project has no subsystem field. The safe cast lets a null bundle through,
 * but a bundle of another type throws ClassCastException.
 */
fun XdProject.getSubsystems(): List<Sub>? =
    (issueSubsystem.getProjectField(this)?.bundle as XdFieldBundle?)?.children?.asSequence()?.map { Sub(it.name) }?.toList()

/**
 * Logins and full names come from the same users query, so the two lists follow the same order.
 */
fun XdProject.getAssigneeLogins(): List<Sub>? = assignees()?.map { Sub(it.login) }?.toList()

fun XdProject.getAssigneeFullNames(): List<Sub>? = assignees()?.map { Sub(it.fullName) }?.toList()

/**
 * Returns null when the project has no assignee field; a bundle that is not an XdUsersBundle
 * throws ClassCastException.
 */
private fun XdProject.assignees() = (issueAssignee.getProjectField(this)?.bundle as XdUsersBundle?)?.users
