package jetbrains.youtrack.persistent

import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdUserRole
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd

/** The avatar URL set for the user, if any. */
val XdUser.avatarUrl get() = entity.getProperty("avatarUrl") as String?

fun fixLogin(user: XdUser) {
    user.login = LoginUtils.fix(user.login)!!
}

val XdUserGroup.groupRoles: XdQuery<XdUserRole> get() = XdUserRole.query(XdUserRole::group eq this)

/** All groups for a user who may read groups; else the user's own and the all-users group. */
val XdUser.visibleGroupsSorted: XdQuery<XdUserGroup>
    get() {
        val all = hasPermission(Permission.READ_USERGROUP)
        return XdUserGroup.filter { all || isInGroup(it) }.sortedBy(XdUserGroup::name)
    }

class UserProfile(private val user: XdUser) {
    /** The folder of the user's current search filter, linked to the user as "filterFolder". */
    val filterFolder: XdEntity? get() = user.entity.getLink("filterFolder")?.toXd()
}

val XdUser.profile get() = UserProfile(this)
