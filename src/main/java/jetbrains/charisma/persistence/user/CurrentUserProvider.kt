package jetbrains.charisma.persistence.user

import jetbrains.exodus.entitystore.Entity

/** The user of the current request. */
interface CurrentUserProvider {
    /** Whether a user is logged in. */
    val isPresent: Boolean
    val isGuest: Boolean
    /** The logged-in user, or the guest. */
    fun get(): Entity
}
