package jetbrains.charisma.persistence.user

import jetbrains.charisma.service.userProfileService
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.toXd

/** The user of the current request. */
interface CurrentUserProvider {
    /** Whether a user is logged in. */
    val isPresent: Boolean
    val isGuest: Boolean
    /** The logged-in user, or the guest. */
    fun get(): Entity

    val generalProfile get() = userProfileService.getGeneralUserProfile(get().toXd())
}
