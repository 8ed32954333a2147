/*
 * Covers making, reading, listing and deleting projects through the admin endpoints, and the
 * user's project lists. A project is made either from query parameters or from an XML body. The
 * lists come short or verbose and are filtered by what the calling user may do. All calls go
 * through one root client per test, except those made as a user with or without a group grant.
 */
package jetbrains.youtrack.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProjectResourceTest {
    /**
     * JUnit makes a new instance for each test method by default, so each test gets a freshly
     * logged-in root client.
     */
    private val root = Client()

    @Test
    fun `a project is made once, read, listed and deleted`() {
        // startingNumber=5 makes the first issue PRA-5, as checked below.
        val made = root.call("PUT", "/admin/project/PRA?projectName=Project%20A&projectLeadLogin=root&startingNumber=5&description=First")
        assertEquals(201, made.status, made.body)
        assertTrue(made.location!!.endsWith("/rest/admin/project/PRA"))
        // A second PUT of an existing id gives 409, whatever its other fields.
        assertEquals(409, root.call("PUT", "/admin/project/PRA?projectName=Other&projectLeadLogin=root").status)
        // An id with a dash is refused, and so is a starting number of 0.
        assertEquals(400, root.call("PUT", "/admin/project/P-A?projectName=Dash&projectLeadLogin=root").status)
        assertEquals(400, root.call("PUT", "/admin/project/PRZ?projectName=Zero&projectLeadLogin=root&startingNumber=0").status)
        // The JSON form gives the lead by login and startingNumber as null.
        assertEquals("""{"name":"Project A","id":"PRA","description":"First","archived":false,"lead":"root","startingNumber":null}""",
            root.get("/admin/project/PRA", json = true).body)
        assertEquals("PRA-5", root.newIssue("PRA", "summary=numbered"))
        assertTrue(root.get("/project/issues?filter=project:%20PRA").body.contains("<issue id=\"PRA-5\""))

        // The body form takes id, name and lead as attributes, and without a name it gives 400.
        assertEquals(201, root.call("PUT", "/admin/project", body = """<project id="PRB" name="Project B" lead="root"/>""").status)
        assertEquals(400, root.call("PUT", "/admin/project", body = """<project id="PRC" lead="root"/>""").status)
        // Each listed project carries an absolute url.
        assertTrue(root.get("/admin/project").body.contains("<project id=\"PRB\" url=\"http://"))
        assertEquals(404, root.get("/admin/project/NOPE").status)

        assertEquals(200, root.call("DELETE", "/admin/project/PRB").status)
        assertEquals(404, root.get("/admin/project/PRB").status)
        // Deleting an already deleted project gives 404.
        assertEquals(404, root.call("DELETE", "/admin/project/PRB").status)
    }

    @Test
    fun `project lists come short or verbose, by what the user may do`() {
        // The project gets the predefined fields, seen below as the subsystem General and the
        // versions 1.0 and 2.0.
        newProject("PRV")
        assertTrue(root.get("/project/all").body.contains("<project name=\"PRV\" shortName=\"PRV\"/>"))
        val verbose = root.get("/project/all?verbose=true").body
        assertTrue(verbose.contains("<subsystems><sub>General</sub></subsystems>") && verbose.contains("versions=\"1.0, 2.0\""), verbose)
        assertTrue(root.get("/project/all?verbose=true", json = true).body.contains(""""subsystem":[{"value":"General"}]"""))
        // updateOnly keeps only the projects the user may update, and root may update PRV.
        assertTrue(root.get("/project/allShort?updateOnly=true", json = true).body.contains(""""shortName":"PRV""""))

        val user = newUser("project-reader")
        // Without any grant the user's short list is empty rather than refused.
        assertEquals("[]", user.get("/project/allShort", json = true).body)
        newGroupWith("project-readers", "READ_ISSUE")
        root.call("POST", "/admin/user/project-reader/group/project-readers")
        // READ_ISSUE alone lists PRV under readOnly but not under updateOnly.
        assertTrue(user.get("/project/allShort?readOnly=true", json = true).body.contains("PRV"))
        assertFalse(user.get("/project/allShort?updateOnly=true", json = true).body.contains("PRV"))
        assertEquals(403, user.call("PUT", "/admin/project/PRU?projectName=U&projectLeadLogin=root").status)
        assertEquals(401, Client(null).get("/project/all").status)
    }
}
