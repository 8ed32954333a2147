package jetbrains.youtrack.rest.user

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.security.HasPermissionSecurityConstraint
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import webr.framework.url.UrlUtil

fun getUserUrl(login: String) = UrlUtil.getRestPathUri("admin", "user").addPathElements(login)

/** 403 unless the logged-in user holds the permission: globally, or in the project when one is given. */
fun assertHasPermission(permission: Permission, project: XdProject? = null) =
    HasPermissionSecurityConstraint.check(permission, project?.entity)

/** Users read their own profile; other profiles need READ_USER. */
fun assertCanReadProfile(user: XdUser) {
    if (user != xdLoggedInUser) assertHasPermission(Permission.READ_USER)
}

/**
 * The users in the group that hold the role and the permission; with a project, only grants that reach the
 * project count, and a user needs at least one.
 */
fun getFilteredUsers(group: XdUserGroup?, role: XdRole?, project: XdProject?, permission: Permission?): Sequence<XdUser> =
    XdUser.all().asSequence().filter { user ->
        val grants = security.grants(user).filter { project == null || it.allProjects || project in it.projects.toList() }
        (group == null || user.isInGroup(group)) &&
            (role == null || grants.any { it.role == role }) &&
            (permission == null || grants.any { permission in it.role.permissions }) &&
            (project == null || grants.any())
    }

/** The group named by a sharing parameter: none for a missing or empty name, 400 for an unknown one. */
fun getShareGroup(paramName: String, groupName: String?): XdUserGroup? {
    if (groupName.isNullOrEmpty()) return null
    val group = XdUserGroup.find(groupName)
    isRequired(paramName, group)
    return group
}

/** The role grants that reach the user, through its groups too. */
fun getUserRolesLegacy(user: XdUser): Iterable<XdUserRole> = security.grants(user).asIterable()
