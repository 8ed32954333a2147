/*
 * Serves REST endpoints under /admin/group that list, create, update and delete user groups and
 * manage the roles assigned to them. Almost every handler first asserts a permission, then
 * resolves the group by name through getGroupByName, which fails through assertExist when the name
 * is unknown. Handlers that create groups or change role assignments wait for the permission cache
 * to be recalculated before responding. Responses carry URLs built by the top-level helpers.
 * Transactional on the class wraps each handler's changes.
 */
package jetbrains.youtrack.rest.group

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.groupRoles
import jetbrains.youtrack.persistent.visibleGroupsSorted
import jetbrains.youtrack.persistent.security.createRoleWithCheck
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.waitForPermissionCacheRecalculation
import jetbrains.youtrack.rest.project.beans.ProjectRef
import jetbrains.youtrack.rest.role.getRoleByName
import jetbrains.youtrack.rest.role.getRoleNullable
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.user.assertHasPermission
import jetbrains.youtrack.rest.user.beans.UserRole

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

import webr.framework.url.UrlUtil
import webr.framework.url.UrlUtil.Url

@Component
@Path("/admin/group")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class AdminGroupResource : Resource {
  @GET
  @Path("/visible")
  fun getVisible(): List<UserGroupRef> {
    // Only a login is required here, unlike the other endpoints, because the result is limited to
    // the groups visible to the current user.
    IsLoggedInSecurityConstraint.check()
    return xdLoggedInUser
      .visibleGroupsSorted
      .toList()
      .map { UserGroupRef(it) }
  }

  @GET
  fun get(): List<UserGroupRef> {
    assertHasPermission(Permission.READ_USERGROUP)
    return XdUserGroup.all()
      .sortedBy(XdUserGroup::name)
      .toList()
      .map { UserGroupRef(it) }
  }

  @GET
  @Path("/{group}")
  fun getGroup(@PathParam("group") group: String): UserGroupBean {
    assertHasPermission(Permission.READ_USERGROUP)
    return UserGroupBean(getGroupByName(group))
  }

  @PUT
  @Path("/{group}")
  fun createGroup(
    @PathParam("group") group: String,
    @QueryParam("description") description: String?,
    @QueryParam("autoJoin") autoJoin: Boolean?
  ): Response {
    assertHasPermission(Permission.CREATE_USERGROUP)

    // Rejects the request when the name is already taken, before anything is created.
    checkGroupDoesNotExist(group)

    XdUserGroup.new(group) {
      this.description = description
      // A missing autoJoin parameter is null, and null == true is false, so new groups default to
      // not auto-joining.
      addNewUser = autoJoin == true
    }

    // Blocks until permission data reflects the new group; the role handlers below do the same
    // after changing assignments.
    waitForPermissionCacheRecalculation()

    return created(getUserGroupUrl(group))
  }

  @POST
  @Path("/{group}")
  fun updateGroup(
    @PathParam("group") group: String,
    @QueryParam("newName") newName: String?,
    @QueryParam("description") description: String?,
    @QueryParam("autoJoin") autoJoin: Boolean?
  ): Response {
    assertHasPermission(Permission.UPDATE_USERGROUP)

    val ug = getGroupByName(group)
    // Null parameters leave the matching field untouched, so a client can update just one
    // property.
    if (description != null) {
      ug.description = description
    }
    if (autoJoin != null) {
      ug.addNewUser = autoJoin
    }
    val oldName = ug.name
    // A rename happens only for a non-empty name that differs from the current one. For example,
    // newName "" or the same name skips both the duplicate check and the assignment.
    if (!newName.isNullOrEmpty() && newName != oldName) {
      checkGroupDoesNotExist(newName)
      ug.name = newName
    }
    // ug.name is read after a possible rename, so the returned URL points at the new name.
    return updated(getUserGroupUrl(ug.name), oldName, newName)
  }

  @DELETE
  @Path("/{group}")
  fun deleteGroup(@PathParam("group") group: String): Response {
    assertHasPermission(Permission.DELETE_USERGROUP)
    return deleted(getGroupByName(group), true)
  }

  @GET
  @Path("/{group}/role")
  fun getGroupRole(@PathParam("group") group: String): List<UserRole> {
    assertHasPermission(Permission.READ_USERGROUP)
    // Both permissions are required, because the result exposes role names and their projects, not
    // just the group.
    assertHasPermission(Permission.READ_ROLE)

    return getGroupByName(group)
      .groupRoles
      .asIterable()
      .map { UserRole(it.role.name, it.projects.asIterable()) }
  }

  @GET
  @Path("/{group}/role/{role}")
  fun getGroupRoleRole(@PathParam("group") group: String, @PathParam("role") role: String): UserRole {
    assertHasPermission(Permission.UPDATE_USERGROUP)

    val ug = getGroupByName(group)
    // Resolves this group's assignment of the named role, which carries the role and its project
    // scope.
    val ur = getRoleByName(ug, role)
    return UserRole(ur.role.name, ur.projects.asIterable())
  }

  @PUT
  @Path("/{group}/role/{role}")
  fun putGroupRoleRole(@PathParam("group") group: String, @PathParam("role") role: String, userRole: UserRole): Response {
    assertHasPermission(Permission.UPDATE_USERGROUP)

    val ug = getGroupByName(group)
    replaceRole(ug, userRole)

    waitForPermissionCacheRecalculation()

    return created(getUserRoleUrl(group, role))
  }

  @DELETE
  @Path("/{group}/role/{role}")
  fun deleteGroupRoleRole(@PathParam("group") group: String, @PathParam("role") role: String): Response {
    assertHasPermission(Permission.UPDATE_USERGROUP)

    val ug = getGroupByName(group)
    val ur = getRoleByName(ug, role)
    // Removes only the group's assignment of the role, not the role itself.
    ur.delete()

    waitForPermissionCacheRecalculation()

    return Response.ok().build()
  }

  /**
   * Rebuilds one role assignment from the request body. A null projectRef list means every
   * project. Unknown project ids are dropped by mapNotNull, so [A, X] with no project X yields
   * just A. Any existing assignment of the same role is deleted first, so createRoleWithCheck sees
   * only the group's remaining assignments.
   */
  private fun replaceRole(ug: XdUserGroup, userRoleJaxb: UserRole) {
    val r = getRoleByName(userRoleJaxb.name)
    val projects = userRoleJaxb.projectRef
      ?.mapNotNull<ProjectRef, XdProject> { XdProject.findByKey(it.id) }
      ?: XdProject.all().asIterable()

    val ur = getRoleNullable(ug, userRoleJaxb.name)
    ur?.delete()

    createRoleWithCheck(r, projects, ug.groupRoles.asIterable(), ug)
  }
}

fun getGroupByName(name: String): XdUserGroup {
  val group = XdUserGroup.find(name)
  // The trailing true demands that the group exist; once the assertion passes, !! unwraps the
  // found group.
  assertExist("Group", group, name, true)
  return group!!
}

internal fun checkGroupDoesNotExist(name: String) {
  val group = XdUserGroup.find(name)
  // Passing false asserts the name is free; used before creating and before renaming.
  assertExist("Group", group, name, false)
}

fun getUserGroupUrl(groupName: String): Url {
  return UrlUtil.getRestPathUri("admin", "group").addPathElements(groupName)
}

/**
 * Yields the REST path admin/group/{group}/role/{role}, returned as the location of a new
 * assignment.
 */
fun getUserRoleUrl(groupName: String, roleName: String): Url {
  return UrlUtil.getRestPathUri("admin", "group").addPathElements(groupName, "role", roleName)
}
