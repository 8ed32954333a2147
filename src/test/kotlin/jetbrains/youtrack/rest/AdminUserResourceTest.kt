/*
 * Drives the admin user endpoints: creation by PUT and POST, group membership, filtered and paged
 * listing, roles inherited from groups, and the system user list. Users come from newUser or these
 * calls, and Client with a login and password acts as that user.
 */
package jetbrains.youtrack.rest

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AdminUserResourceTest {
    private val root = Client()

    @Test
    fun `PUT makes a user with a fixed login who can log in`() {
        // The login "new user" is stored as new_user, while the full name keeps the raw text and
        // the old spelling reads as 404. The new user then logs in with its password through
        // /user/login, without prior credentials.
        val reply = root.call("PUT", "/admin/user/new%20user?password=pw&email=n@x.org")
        assertEquals(201, reply.status)
        assertTrue(reply.location!!.endsWith("/rest/admin/user/new_user"))
        val xml = root.get("/admin/user/new_user").body
        assertTrue(xml.contains("login=\"new_user\" fullName=\"new user\" email=\"n@x.org\""), xml)
        assertEquals(200, Client(null).call("POST", "/user/login?login=new_user&password=pw").status)
        assertEquals(404, root.get("/admin/user/new%20user").status)
    }

    @Test
    fun `a taken login is refused and leaves nothing behind`() {
        // PUT on an existing login answers 400. Root's full name stays "root", so the refused call
        // changed nothing.
        assertEquals(400, root.call("PUT", "/admin/user/root?fullName=Second").status)
        assertTrue(root.get("/admin/user/root").body.contains("fullName=\"root\""))
    }

    @Test
    fun `POST creates a user, then changes only the values given`() {
        assertTrue(root.call("POST", "/admin/user?login=upserted&email=a@x.org").body.contains("fullName=\"upserted\" email=\"a@x.org\""))
        val json = root.call("POST", "/admin/user?login=upserted&fullName=Up&email=&jabber=j@x.org", json = true).body
        assertTrue(json.contains("\"fullName\":\"Up\",\"email\":\"a@x.org\",\"jabber\":\"j@x.org\""), json)
    }

    @Test
    fun `groups are added, listed with the all-users group, and removed`() {
        newUser("member")
        assertEquals(201, root.call("PUT", "/admin/group/member-group").status)
        // Adding the user to a missing group answers 404. The user's list shows All Users next to
        // the group it was added to.
        assertEquals(200, root.call("POST", "/admin/user/member/group/member-group").status)
        assertEquals(404, root.call("POST", "/admin/user/member/group/no-group").status)
        val groups = root.get("/admin/user/member/group", json = true).body
        assertTrue(groups.contains("\"name\":\"member-group\"") && groups.contains("\"name\":\"All Users\""), groups)
        assertEquals(200, root.call("DELETE", "/admin/user/member/group/member-group").status)
        assertFalse(root.get("/admin/user/member/group").body.contains("member-group"))
    }

    @Test
    fun `the list filters by group, role, permission and project, ten a page`() {
        assertEquals(201, root.call("PUT", "/admin/group/paged").status)
        (1..12).forEach { newUser("paged-%02d".format(it), "paged") }
        val first = root.get("/admin/user?group=paged").body
        assertEquals(10, Regex("<user ").findAll(first).count())
        assertTrue(first.contains("paged-01") && !first.contains("paged-11"))
        assertEquals(2, Regex("<user ").findAll(root.get("/admin/user?group=paged&start=10").body).count())

        newGroupWith("listed", "READ_ROLE")
        newUser("listed-user", "listed")
        MemoryStore.transactional { XdProject.new { name = "Listed"; shortName = "LST" } }
        // Each filter finds listed-user but not paged-01: by the role newGroupWith made, by its
        // permission, and by that permission within project LST. A permission the listed group
        // lacks excludes the user even when the group matches.
        for (filter in listOf("role=listed-role", "permission=READ_ROLE", "project=LST&permission=READ_ROLE")) {
            val xml = root.get("/admin/user?$filter").body
            assertTrue(xml.contains("listed-user") && !xml.contains("paged-01"), filter)
        }
        assertFalse(root.get("/admin/user?permission=UPDATE_ROLE&group=listed").body.contains("listed-user"))
        // An unknown project answers 400, while an unknown group or role answers 404.
        assertEquals(400, root.get("/admin/user?project=NOPE").status)
        assertEquals(404, root.get("/admin/user?group=nope").status)
        assertEquals(404, root.get("/admin/user?role=nope").status)
    }

    @Test
    fun `a user's roles include those of its groups`() {
        // The user has no role of its own; the role-group-role in its list comes from its group.
        newGroupWith("role-group", "READ_USER")
        newUser("role-user", "role-group")
        assertTrue(root.get("/admin/user/role-user/role").body.contains("<userRole name=\"role-group-role\">"))
    }

    @Test
    fun `system users are listed`() {
        // deleted_user appears among the system users, in both XML and JSON.
        assertTrue(root.get("/admin/systemuser").body.contains("<user login=\"deleted_user\" fullName=\"Deleted User\"/>"))
        assertTrue(root.get("/admin/systemuser", json = true).body.contains("\"login\":\"deleted_user\""))
    }
}
