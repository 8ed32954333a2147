/*
 * Serves user profile reads under /user: the logged-in user, any user by login, and that user's
 * saved searches. The /current endpoint makes no login or profile check and builds a User straight
 * from xdLoggedInUser. The other two endpoints need a login and must pass assertCanReadProfile for
 * the target user before they read anything.
 */
package jetbrains.youtrack.rest.user

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.watchFolderService
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.security.basicSecurityCache
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.user.beans.SavedSearch
import jetbrains.youtrack.rest.user.beans.User
import org.springframework.stereotype.Component

@Path("/user")
@Transactional
@Component
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
class UserResource : Resource {

    @GET
    @Path("/current")
    fun getCurrent(): User {
        return User(xdLoggedInUser)
    }


    @GET
    @Path("/{user}")
    fun getUser(@Transformer("userByLogin") @PathParam("user") user: XdUser): User {
        IsLoggedInSecurityConstraint.check()

        assertCanReadProfile(user)
        return User(user)
    }


    @GET
    @Path("/{user}/filter")
    fun getUserFilter(@Transformer("userByLogin") @PathParam("user") user: XdUser): List<SavedSearch> {
        IsLoggedInSecurityConstraint.check()

        assertCanReadProfile(user)

        // Saved searches keep the order that orderedQueriesOf returns, with basicSecurityCache
        // passed in. Each one becomes a SavedSearch bean.
        return watchFolderService.orderedQueriesOf(user, basicSecurityCache).asIterable().map { SavedSearch(it) }
    }
}
