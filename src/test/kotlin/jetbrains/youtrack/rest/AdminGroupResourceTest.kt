/*
 * Drives the admin group REST endpoints through Client, checking status codes, Location headers
 * and XML or JSON bodies. Each test uses its own group names. The tests cover the group lifecycle,
 * auto-join when a user is made, visibility without READ_USERGROUP, and a group's role limited to
 * some projects.
 */
package jetbrains.youtrack.rest

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AdminGroupResourceTest {
    /**
     * The default client, used for every admin step in these tests.
     */
    private val root = Client()

    @Test
    fun `a group is made once, read, renamed and deleted`() {
        // PUT creates the group and answers 201 with a Location to its path; a second PUT on the
        // same name answers 409.
        val made = root.call("PUT", "/admin/group/team?description=The%20team&autoJoin=true")
        assertEquals(201, made.status)
        assertTrue(made.location!!.endsWith("/rest/admin/group/team"))
        assertEquals(409, root.call("PUT", "/admin/group/team").status)
        // Group attributes come from the query parameters; %20 decodes to the space in "The team".
        assertTrue(root.get("/admin/group/team").body.contains("name=\"team\" autoJoin=\"true\" description=\"The team\""))
        assertTrue(root.get("/admin/group", json = true).body.contains("\"name\":\"team\""))

        // A POST whose newName equals the current name only updates, answering 204. Renaming onto
        // an existing group such as All Users answers 409. A real rename answers 301 to the new
        // path and frees the old one, which then reads as 404.
        assertEquals(204, root.call("POST", "/admin/group/team?newName=team&description=same").status)
        assertEquals(409, root.call("POST", "/admin/group/team?newName=All%20Users").status)
        val renamed = root.call("POST", "/admin/group/team?newName=crew")
        assertEquals(301, renamed.status)
        assertTrue(renamed.location!!.endsWith("/rest/admin/group/crew"))
        assertEquals(404, root.get("/admin/group/team").status)

        // Deletion answers 200, not 204.
        assertEquals(200, root.call("DELETE", "/admin/group/crew").status)
        assertEquals(404, root.get("/admin/group/crew").status)
    }

    @Test
    fun `new users join the groups that take them`() {
        // With autoJoin=true, newUser puts the user into this group, as its group list shows.
        assertEquals(201, root.call("PUT", "/admin/group/joiners?autoJoin=true").status)
        newUser("joined")
        assertTrue(root.get("/admin/user/joined/group").body.contains("name=\"joiners\""))
    }

    @Test
    fun `without READ_USERGROUP a user sees only its own groups`() {
        assertEquals(201, root.call("PUT", "/admin/group/seen").status)
        assertEquals(201, root.call("PUT", "/admin/group/unseen").status)
        // newUser with a second argument puts the user in that group, so it sees seen and All
        // Users but not unseen. Client(null) sends no credentials and gets 401.
        val visible = newUser("seer", "seen").get("/admin/group/visible").body
        assertTrue(visible.contains("name=\"seen\"") && visible.contains("name=\"All Users\"") && !visible.contains("unseen"))
        assertEquals(401, Client(null).get("/admin/group/visible").status)
    }

    @Test
    fun `a role is granted, replaced, read and taken back`() {
        // newGroupWith gives the group a role named "<group>-role" holding the permission, as the
        // read below shows.
        newGroupWith("granted", "READ_USER")
        assertTrue(root.get("/admin/group/granted/role").body.contains("<userRole name=\"granted-role\">"))
        MemoryStore.transactional {
            XdProject.new { name = "Beta"; shortName = "BET" }
            XdProject.new { name = "Alpha"; shortName = "ALP" }
            XdProject.new { name = "Gamma"; shortName = "GAM" }
        }
        // The unknown NOPE does not fail the PUT. The read lists ALP before BET, in short-name
        // order rather than the order given or made.
        val body = """{"name":"granted-role","projectRef":[{"id":"BET"},{"id":"ALP"},{"id":"NOPE"}]}"""
        assertEquals(201, root.call("PUT", "/admin/group/granted/role/granted-role", json = true, body = body).status)
        val xml = root.get("/admin/group/granted/role/granted-role").body
        // The port comes from the system property, so the expected url matches the running server.
        assertTrue(xml.contains("<projects><projectRef id=\"ALP\" url=\"http://localhost:${System.getProperty("port")}/rest/admin/project/ALP\"/><projectRef id=\"BET\""), xml)
        // A grant in some projects is no global grant.
        newUser("granted-user", "granted")
        assertEquals(403, Client("granted-user", "pw").get("/admin/user").status)
        // Taking the role back answers 200, and the role leaves the group's role list.
        assertEquals(200, root.call("DELETE", "/admin/group/granted/role/granted-role").status)
        assertEquals(404, root.get("/admin/group/granted/role/granted-role").status)
        assertFalse(root.get("/admin/group/granted/role").body.contains("granted-role"))
    }
}
