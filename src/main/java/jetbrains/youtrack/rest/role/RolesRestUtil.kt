/*
 * Helpers for role REST resources that find a role by name, either globally or among a user
 * group's role assignments, turn a permission name into a Permission, and build a role's admin
 * URL. Each lookup passes its result to assertExist with a flag: true when the entity must exist
 * and false when it must not.
 */
package jetbrains.youtrack.rest.role

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.groupRoles
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.rest.assertExist
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import webr.framework.url.UrlUtil
import webr.framework.url.UrlUtil.Url

/**
 * Looks up the group's assignment for the named role through getRoleNullable. The !! throws if
 * assertExist returns while the result is still null.
 */
fun getRoleByName(group: XdUserGroup, userRoleName: String) : XdUserRole {
    val userRole = getRoleNullable(group, userRoleName)
    assertExist("Role", userRole, userRoleName, true)
    return userRole!!
}

fun getRoleByName(roleName: String) : XdRole {
    val role = XdRole.query(XdRole::name eq roleName).firstOrNull()
    assertExist("Role", role, roleName, true)
    return role!!
}

/**
 * Matches the group's role assignments whose role name equals the given name exactly. It returns
 * the first match, or null when none matches.
 */
fun getRoleNullable(group: XdUserGroup, userRoleName: String) : XdUserRole? = group.groupRoles
        .query(XdUserRole::role.matches(XdRole::name eq userRoleName))
        .firstOrNull()

/**
 * Used before creating a role, so the name must not already be taken. The false flag tells
 * assertExist that the role is expected to be absent.
 */
fun checkRoleDoesntExist(roleName: String) {
    val role = XdRole.query(XdRole::name eq roleName).firstOrNull()
    assertExist("Role", role, roleName, false)
}

fun getPermission(permissionName: String) : Permission {
    var permission: Permission? = null
    try {
        // valueOf accepts only the exact, case-sensitive name of an enum constant. Any other
        // string throws, so permission stays null.
        permission = Permission.valueOf(permissionName)
    } catch (e: IllegalArgumentException) {
        // unknown names are reported by assertExist below
    }
    assertExist("Permission", permission, permissionName, true)
    return permission!!
}

/**
 * Builds the admin role path, for example admin/role/<roleName>. No query parameters are added.
 */
fun getRoleUrl(roleName: String) : Url {
    return UrlUtil.getRestPathUri("admin", "role").addPathElements(roleName).addQueryParameters()
}
