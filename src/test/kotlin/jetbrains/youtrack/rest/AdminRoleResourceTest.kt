/*
 * Checks the admin role endpoints as the default client: creating once, reading, renaming, list
 * order and permission changes. Create answers 201 with a Location, a taken name 409, and a rename
 * 301 to the new path.
 */
package jetbrains.youtrack.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AdminRoleResourceTest {
    private val root = Client()

    @Test
    fun `a role is made once, read and renamed`() {
        val made = root.call("PUT", "/admin/role/editor?description=Edits")
        assertEquals(201, made.status)
        assertTrue(made.location!!.endsWith("/rest/admin/role/editor"))
        // A second PUT is 409 even with another description, so PUT never updates an existing
        // role.
        assertEquals(409, root.call("PUT", "/admin/role/editor?description=again").status)
        assertTrue(root.get("/admin/role/editor").body.contains("name=\"editor\" description=\"Edits\" permissionsUrl="))
        assertEquals(404, root.get("/admin/role/nope").status)

        // One POST renames and changes the description, answering 301. Renaming onto System Admin
        // answers 409.
        val renamed = root.call("POST", "/admin/role/editor?newName=writer&description=Writes")
        assertEquals(301, renamed.status)
        assertTrue(renamed.location!!.endsWith("/rest/admin/role/writer"))
        assertTrue(root.get("/admin/role/writer", json = true).body.contains("\"description\":\"Writes\""))
        assertEquals(409, root.call("POST", "/admin/role/writer?newName=System%20Admin").status)
    }

    @Test
    fun `the list is sorted without regard to case`() {
        // alpha sorts before Beta only when case is ignored, because 'B' precedes 'a' in plain
        // code-point order.
        root.call("PUT", "/admin/role/alpha?description=a")
        root.call("PUT", "/admin/role/Beta?description=b")
        val xml = root.get("/admin/role").body
        assertTrue(xml.indexOf("name=\"alpha\"") < xml.indexOf("name=\"Beta\""), xml)
    }

    @Test
    fun `permissions are added and removed by their exact names`() {
        root.call("PUT", "/admin/role/perms?description=p")
        // Permission names must match exactly, so read_role is 404. After UPDATE_ROLE is removed,
        // the JSON list holds only READ_ROLE with its description.
        assertEquals(200, root.call("POST", "/admin/role/perms/permission/READ_ROLE").status)
        assertEquals(200, root.call("POST", "/admin/role/perms/permission/UPDATE_ROLE").status)
        assertEquals(404, root.call("POST", "/admin/role/perms/permission/read_role").status)
        assertEquals(200, root.call("DELETE", "/admin/role/perms/permission/UPDATE_ROLE").status)
        assertEquals("""[{"name":"READ_ROLE","description":"Read Role"}]""", root.get("/admin/role/perms/permission", json = true).body)
    }
}
