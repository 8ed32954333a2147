package jetbrains.charisma.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.toXd

/** Whether the user holds the permission in the project, through its grants or its groups'. */
fun Entity.hasPermissionInProject(permission: Permission, project: Entity) = toXd<XdUser>().hasPermissionInProject(permission, project.toXd())
