package jetbrains.youtrack.core.persistent

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_N

/** An entity whose visibility can be limited to groups; no group means visible to everyone. */
abstract class XdVisibilityEntity(entity: Entity) : XdEntity(entity) {
    val permittedGroup by xdLink0_N<XdUserGroup>()

    open fun isVisibleTo(user: XdUser) = permittedGroup.toList().let { groups -> groups.isEmpty() || groups.any { user.isInGroup(it) } }

    /**
     * The rule of issues and what they hold: read with READ_ISSUE in the project by its author and those it is
     * visible to; changed or deleted by its author holding the create permission, and by those who may update
     * the project, who alone may delete what others made.
     */
    protected fun isAccessible(operation: Operation, project: XdProject, author: XdUser?, create: Permission): Boolean {
        val user = xdLoggedInUser
        val manages = user.hasPermissionInProject(Permission.UPDATE_PROJECT, project)
        return user.hasPermissionInProject(Permission.READ_ISSUE, project) && (author == user || isVisibleTo(user)) && when (operation) {
            Operation.READ, Operation.VIEW_WATCHERS -> true
            Operation.DELETE_NOT_OWN -> manages
            else -> manages || author == user && user.hasPermissionInProject(create, project)
        }
    }
}
