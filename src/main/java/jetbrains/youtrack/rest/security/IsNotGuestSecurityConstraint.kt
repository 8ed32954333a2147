/*
 * Throws UnauthorizedException for a missing or guest user. The || short-circuits, so isGuest is
 * read only when a current user is present.
 */
package jetbrains.youtrack.rest.security

import jetbrains.charisma.persistent.currentUser
import jetbrains.mps.webr.rpc.rest.provider.exception.UnauthorizedException

class IsNotGuestSecurityConstraint {
    companion object {
        @JvmStatic
        fun check() {
            if (!currentUser.isPresent || currentUser.isGuest) {
                throw UnauthorizedException("You have no access to this resource. Try to log in.")
            }
        }
    }
}
