/*
 * Serves GET /admin/systemuser. After the login check and the READ_USER check, it returns every
 * user whose isService or isSystem flag is set, sorted by login, as SystemUserBean objects in XML
 * or JSON.
 */
package jetbrains.youtrack.rest.user

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdDeletedUser
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.user.beans.SystemUserBean
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

@Path("/admin/systemuser")
@Transactional
@Component
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
class AdminSystemUserResource : Resource {

    @GET
    fun get(): List<SystemUserBean> {
        IsLoggedInSecurityConstraint.check()

        assertHasPermission(Permission.READ_USER)

        // force loading of the deleted user entity before querying users
        XdDeletedUser.get().hashCode()
        // Filtering and sorting run in memory over the whole user sequence, so the cost grows with
        // the total number of users, not only with the matches.
        return XdUser.all().asSequence<XdUser>().filter({ user -> user.isService || user.isSystem }).sortedBy { it.login }.map({ SystemUserBean(it) }).toList()
    }
}
