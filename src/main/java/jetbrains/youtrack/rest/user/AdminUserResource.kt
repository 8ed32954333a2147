/*
 * Admin REST endpoints under /admin/user list, read and create users, change group membership and
 * list a user's roles. Each endpoint first calls IsLoggedInSecurityConstraint.check() and then one
 * or more assertHasPermission checks before it touches data. Paths with {login} get their XdUser
 * through the "userByLogin" transformer. The PUT creation and both group-membership changes call
 * waitForPermissionCacheRecalculation before they respond.
 */
package jetbrains.youtrack.rest.user

import javax.ws.rs.BadRequestException
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.persistent.fixLogin
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.group.UserGroupRef
import jetbrains.youtrack.rest.group.getGroupByName
import jetbrains.youtrack.rest.role.getRoleByName
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.user.beans.UserBean
import jetbrains.youtrack.rest.user.beans.UserRef
import jetbrains.youtrack.rest.user.beans.UserRole
import jetbrains.youtrack.rest.waitForPermissionCacheRecalculation
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Path("/admin/user")
@Transactional
@Component
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
class AdminUserResource : Resource {


    @GET
    fun get(@QueryParam("group") group: String?, @QueryParam("role") role: String?, @QueryParam("project") project: String?, @QueryParam("permission") permission: String?, @QueryParam("start") start: Int?): List<UserRef> {
        IsLoggedInSecurityConstraint.check()

        assertHasPermission(Permission.READ_USER)

        // All matches are sorted before the page is cut, so every request walks the full filtered
        // sequence.
        return find(group, role, project, permission)
                .sortedBy { it.login }
                .drop(if (start != null) start else 0)
                .take(10)
                .toList()
                .map({ UserRef(it) })
    }

    @GET
    @Path("/{login}")
    fun getByLogin(@Transformer("userByLogin") @PathParam("login") user: XdUser): UserBean {
        IsLoggedInSecurityConstraint.check()

        assertHasPermission(Permission.READ_USER)


        return UserBean(user)
    }

    @PUT
    @Path("/{login}")
    fun createUser(@PathParam("login") login: String, @QueryParam("fullName") fullName: String?, @QueryParam("email") email: String?, @QueryParam("jabber") jabber: String?, @QueryParam("password") password: String?): Response {
        IsLoggedInSecurityConstraint.check()

        assertHasPermission(Permission.CREATE_USER, null)

        val user = XdUser.new {
            this.login = login
            this.password = password ?: PasswordGenerator.generate()
            this.fullName = fullName ?: login
            this.email = email
            this.jabberAccountName = jabber
        }

        fixLogin(user)
        waitForPermissionCacheRecalculation()
        return created(getUserUrl(user.login))
    }

    @POST
    fun post(@QueryParam("login") login: String, @QueryParam("fullName") fullName: String?, @QueryParam("email") email: String?, @QueryParam("jabber") jabber: String?): UserBean {
        IsLoggedInSecurityConstraint.check()


        assertHasPermission(Permission.CREATE_USER)

        val user = XdUser.findUser(login) ?: XdUser.new {
            this.login = login
            this.email = email
            this.password = PasswordGenerator.generate()
            this.fullName = fullName ?: login
        }
        // At creation, fullName ?: login replaces only null, so an empty fullName stays empty,
        // because these updates skip empty values. Jabber is set only here, even for a new user.
        if (!fullName.isNullOrEmpty()) user.fullName = fullName
        if (!email.isNullOrEmpty()) user.email = email
        if (!jabber.isNullOrEmpty()) user.jabberAccountName = jabber

        flush()
        return UserBean(user)
    }

    @GET
    @Path("/{login}/group")
    fun getUserGroups(@Transformer("userByLogin") @PathParam("login") user: XdUser): List<UserGroupRef> {
        IsLoggedInSecurityConstraint.check()

        assertHasPermission(Permission.READ_USER)
        assertHasPermission(Permission.READ_USERGROUP)

        // xdAllUsersGroup is appended after the stored groups, so it is always listed last. It is
        // listed twice if user.groups already holds it.
        return (user.groups.toList() + xdAllUsersGroup).map { UserGroupRef(it) }
    }

    @POST
    @Path("/{login}/group/{group}")
    fun addUserToGroup(@Transformer("userByLogin") @PathParam("login") user: XdUser, @PathParam("group") group: String): Response {
        IsLoggedInSecurityConstraint.check()

        assertHasPermission(Permission.UPDATE_USER, null)
        assertHasPermission(Permission.READ_USERGROUP, null)

        val ug = getGroupByName(group)

        // Membership is changed through security on the underlying entities, not by editing
        // user.groups.
        security.addUserToUserGroup(user.entity, ug.entity)
        waitForPermissionCacheRecalculation()
        return Response.ok().build()
    }

    @DELETE
    @Path("/{login}/group/{group}")
    fun removeUserFromGroup(@Transformer("userByLogin") @PathParam("login") user: XdUser, @PathParam("group") group: String): Response {
        IsLoggedInSecurityConstraint.check()

        assertHasPermission(Permission.UPDATE_USER)
        assertHasPermission(Permission.READ_USERGROUP)

        val ug = getGroupByName(group)
        security.removeUserFromUserGroup(user.entity, ug.entity)
        waitForPermissionCacheRecalculation()
        return Response.ok().build()
    }


    @GET
    @Path("/{login}/role")
    fun getLoginRole(@Transformer("userByLogin") @PathParam("login") user: XdUser): List<UserRole> {
        IsLoggedInSecurityConstraint.check()

        assertHasPermission(Permission.READ_USER)
        assertHasPermission(Permission.READ_ROLE)

        // Each legacy role assignment becomes a UserRole made of the role name and that
        // assignment's project list.
        return getUserRolesLegacy(user).map { userRole -> UserRole(userRole.role.name, userRole.projects.toList()) }
    }

    /**
     * Turns the query strings into filter objects. A null or empty value means no filter on that
     * criterion. A project key that matches nothing raises BadRequestException. An unknown
     * permission name makes Permission.valueOf throw IllegalArgumentException. Group and role
     * names are resolved by getGroupByName and getRoleByName.
     */
    private fun find(group: String?, role: String?, project: String?, permission: String?): Sequence<XdUser> {
        val userGroup = if (!group.isNullOrEmpty()) getGroupByName(group) else null
        val userRole = if (!role.isNullOrEmpty()) getRoleByName(role) else null
        val userProject = if (!project.isNullOrEmpty()) XdProject.findByKey(project) ?: throw BadRequestException("Project with key $project doesn't exist") else null
        val userPermission = if (!permission.isNullOrEmpty()) Permission.valueOf(permission) else null

        return getFilteredUsers(userGroup, userRole, userProject, userPermission)
    }
}
