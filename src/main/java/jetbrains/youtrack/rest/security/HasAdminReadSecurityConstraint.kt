/*
 * Throws ForbiddenException unless the logged-in user holds ADMIN_READ_APP. @JvmStatic on the
 * companion's check() makes it callable from Java as a static method.
 */
package jetbrains.youtrack.rest.security

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.security.Permission

class HasAdminReadSecurityConstraint {
    companion object {
        @JvmStatic
        fun check() {
            if (!xdLoggedInUser.hasPermission(Permission.ADMIN_READ_APP)) {
                throw ForbiddenException("You must have permission for low-level read.")
            }
        }
    }
}
