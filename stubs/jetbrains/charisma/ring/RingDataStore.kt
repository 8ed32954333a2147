// Plain stand-in for the sign-in service's data: the ids that service gives users and groups, read from their
// "ringId" property in the store (set by hand in store.json; nothing here assigns them).
package jetbrains.charisma.ring

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup

object RingDataStore {
    fun getUserRingId(user: XdUser) = user.entity.getProperty("ringId") as String?
    fun getGroupRingId(group: XdUserGroup) = group.entity.getProperty("ringId") as String?
}

val ringDataStore = RingDataStore
