/*
 * Throws UnauthorizedException when no current user is present. SearchResource calls it first in
 * each of its endpoints.
 */
package jetbrains.youtrack.rest.security

import jetbrains.charisma.persistent.currentUser
import jetbrains.mps.webr.rpc.rest.provider.exception.UnauthorizedException

object IsLoggedInSecurityConstraint {
    fun check() {
        if (!currentUser.isPresent) {
            throw UnauthorizedException("You are not logged in.")
        }
    }
}
