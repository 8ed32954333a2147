package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.asSequence

/** The project's field whose prototype has that name, or null. */
fun XdProject.findFieldByName(name: String): XdProjectCustomField? = sortedFields.asSequence().firstOrNull { it.prototype.name == name }
