package jetbrains.youtrack.persistent

import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd

/** The project lead. */
var XdProject.leader: XdUser
    get() = entity.getLink("leader")!!.toXd()
    set(value) = entity.setLink("leader", value.entity)

/** Deletes the project with its issues and its fields. */
fun XdProject.deleteProject() {
    (issues.toList() + sortedFields.toList()).forEach { it.delete() }
    delete()
}
