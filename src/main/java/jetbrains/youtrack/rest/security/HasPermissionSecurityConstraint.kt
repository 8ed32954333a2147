/*
 * Checks one permission for the logged-in user and throws ForbiddenException when it is missing,
 * either globally or within a given project.
 */
package jetbrains.youtrack.rest.security

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission

import kotlinx.dnq.toXd

class HasPermissionSecurityConstraint {
    companion object {
        @JvmStatic
        fun check(permission: Permission, project: Entity?) {
            // A null project means the permission is checked at global level. Otherwise the raw
            // entity is converted to an XdProject and checked only within that project, and the
            // error message names the project's shortName.
            if (project == null) {
                if (!xdLoggedInUser.hasPermission(permission)) {
                    throw ForbiddenException("You have no permission to ${permission.lowercasedHumanizedName}.")
                }
            } else {
                val xdProject = project.toXd<XdProject>()
                if (!xdLoggedInUser.hasPermissionInProject(permission, xdProject)) {
                    throw ForbiddenException("In project ${xdProject.shortName} you have no permission to ${permission.lowercasedHumanizedName}.")
                }
            }
        }
    }
}
