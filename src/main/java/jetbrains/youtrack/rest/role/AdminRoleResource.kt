/*
 * Serves role administration over REST under /admin/role: listing roles, reading one role,
 * creating a role, renaming it or changing its description, and listing, granting or revoking its
 * permissions. Each handler first runs the login check, then asserts the role permission that fits
 * the operation (READ_ROLE for reads, CREATE_ROLE for PUT, UPDATE_ROLE for changes), and only then
 * reads or changes stored XdRole entities. Results go back as Role, RoleRef and Permission
 * objects, produced as XML or JSON, and the class is marked Transactional.
 */
package jetbrains.youtrack.rest.role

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

import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.security.Permission as SecurityPermission
import kotlinx.dnq.query.asIterable
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.waitForPermissionCacheRecalculation
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.user.assertHasPermission

import org.springframework.stereotype.Component

@Path("/admin/role")
@Component
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Transactional
class AdminRoleResource() : Resource {

    @GET
    fun get(): List<RoleRef> {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(SecurityPermission.READ_ROLE)
        // Sorting on the lowercased name gives a case-insensitive order, so "Reporter", "admin",
        // "Guest" come out as "admin", "Guest", "Reporter". Each entry carries only the name and
        // its URL.
        return XdRole.all().asIterable().sortedBy { it.name.toLowerCase() }.map { RoleRef(it.name) }
    }

    @GET
    @Path("/{role}")
    fun getRole(@PathParam("role") role: String): Role {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(SecurityPermission.READ_ROLE)
        val r = getRoleByName(role)
        // Permissions are not embedded here; the Role constructor derives a permissionsUrl that
        // points at the permission sub-resource.
        return Role(name = r.name, description = r.description)
    }

    @PUT
    @Path("/{role}")
    fun putRole(@PathParam("role") role: String, @QueryParam("description") description: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(SecurityPermission.CREATE_ROLE)
        // The name goes through checkRoleDoesntExist before XdRole.new runs, so no entity is
        // created until that check has returned.
        checkRoleDoesntExist(role)
        XdRole.new {
            this@new.name = role
            this@new.description = description
        }
        return created(getRoleUrl(role))
    }

    @POST
    @Path("/{role}")
    fun postRole(@PathParam("role") role: String, @QueryParam("newName") newName: String?, @QueryParam("description") description: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(SecurityPermission.UPDATE_ROLE)
        val r = getRoleByName(role)
        // A missing description leaves the stored one untouched, while an empty string overwrites
        // it.
        description?.let { r.description = it }
        // The name is captured before any rename so that updated receives the name the role had
        // when the request came in.
        val oldName = r.name
        newName?.let {
            // An empty newName, or one equal to the current name, changes nothing and skips the
            // existence check. Without this, renaming "QA" to "QA" would find the role itself
            // under that name.
            if (it.isNotEmpty() && it != oldName) {
                checkRoleDoesntExist(it)
                r.name = it
            }
        }
        // The URL is built from the role's current name, which is the new one after a rename.
        return updated(getRoleUrl(r.name), oldName, newName)
    }

    @GET
    @Path("/{role}/permission")
    fun getRolePermission(@PathParam("role") role: String): List<Permission> {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(SecurityPermission.READ_ROLE)
        // The permission's humanized name fills the description field of each Permission.
        return getRoleByName(role).permissions.map { Permission(it.name, it.humanizedName) }
    }

    @POST
    @Path("/{role}/permission/{permission}")
    fun postRolePermissionPermission(@PathParam("role") role: String, @PathParam("permission") permission: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(SecurityPermission.UPDATE_ROLE)
        val r = getRoleByName(role)
        val p = getPermission(permission)
        r.addPermission(p)
        // Runs after addPermission and before the response is built, so the reply is only sent
        // once this call returns.
        waitForPermissionCacheRecalculation()
        return Response.ok().build()
    }

    @DELETE
    @Path("/{role}/permission/{permission}")
    fun deleteRolePermissionPermission(@PathParam("role") role: String, @PathParam("permission") permission: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(SecurityPermission.UPDATE_ROLE)
        val r = getRoleByName(role)
        val p = getPermission(permission)
        // As with granting, the cache wait sits between the change and the OK response.
        r.removePermission(p)
        waitForPermissionCacheRecalculation()
        return Response.ok().build()
    }

}
