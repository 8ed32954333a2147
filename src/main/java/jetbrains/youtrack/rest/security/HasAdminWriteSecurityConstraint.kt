/*
 * Throws ForbiddenException unless the logged-in user holds ADMIN_UPDATE_APP, the write-side
 * counterpart of the admin read check. @JvmStatic exposes check() to Java as a static method.
 */
package jetbrains.youtrack.rest.security

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.security.Permission

class HasAdminWriteSecurityConstraint {
    companion object {
        @JvmStatic
        fun check() {
            if (!xdLoggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)) {
                throw ForbiddenException("You must have permission for low-level updates.")
            }
        }
    }
}
