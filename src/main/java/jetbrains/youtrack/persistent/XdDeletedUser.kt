package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.firstOrNull

/** The system user that stands for users who were deleted. */
class XdDeletedUser(entity: Entity) : XdUser(entity) {
    companion object : XdEntityType<XdDeletedUser>() {
        /** The one deleted user, created on first use. */
        fun get() = all().firstOrNull() ?: new {
            login = "deleted_user"
            fullName = "Deleted User"
            isSystem = true
        }
    }

    /** Unlike other users, it joins no group. */
    override fun constructor() {}
}
