/*
 * Covers reading users: the current user without a session, a user's own and another user's
 * profile, and the list of saved searches a user can see. Saved searches are made directly in the
 * store and then read back through the REST filter endpoint, as XML and as JSON.
 */
package jetbrains.youtrack.rest

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdSavedQuery
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UserResourceTest {
    @Test
    fun `the current user is the guest without a session`() {
        assertTrue(Client(null).get("/user/current").body.contains("login=\"guest\" fullName=\"Guest\" guest=\"true\""))
    }

    @Test
    fun `a user reads its own profile, another's needs READ_USER, an unknown login is 404`() {
        val user = newUser("profile-user")
        assertTrue(user.get("/user/profile-user").body.contains("login=\"profile-user\""))
        // Reading another user's profile needs READ_USER, which a new user lacks.
        assertEquals(403, user.get("/user/root").status)
        assertTrue(Client().get("/user/profile-user", json = true).body.contains("\"guest\":false"))
        assertEquals(404, Client().get("/user/no-such-user").status)
    }

    @Test
    fun `the filter lists the saved searches the user sees`() {
        newUser("filter-user")
        newUser("filter-other")
        // One search belongs to filter-user, one is private to filter-other, and one of
        // filter-other's is shared with All Users.
        MemoryStore.transactional {
            val owner = XdUser.findUser("filter-user")!!
            XdSavedQuery.new { name = "mine"; this.owner = owner; query = "#Unresolved" }
            XdSavedQuery.new { name = "theirs"; this.owner = XdUser.findUser("filter-other")!! }
            XdSavedQuery.new { name = "shared"; this.owner = XdUser.findUser("filter-other")!!; shareWith(XdUserGroup.find("All Users")) }
        }
        val xml = Client().get("/user/filter-user/filter").body
        assertTrue(xml.contains("<search name=\"mine\">#Unresolved</search>"), xml)
        // The shared search of another owner is listed with its group, since the new user counts
        // among All Users.
        assertTrue(xml.contains("name=\"shared\" visibleForGroup=\"All Users\""), xml)
        assertFalse(xml.contains("theirs"))
        // The JSON form gives the query text under value.
        assertTrue(Client().get("/user/filter-user/filter", json = true).body.contains("\"value\":\"#Unresolved\""))
    }
}
