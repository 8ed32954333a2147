/*
 * Tests the main issue resource. It creates an issue with many fields and reads it in JSON,
 * limited XML and the older byid form. It renders descriptions, updates, creates and deletes
 * issues, and runs filter, search, count and intellisense queries. The last test checks the login,
 * project-rights and permitted-group rules for reading and changing issues.
 */
package jetbrains.youtrack.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IssueResourceTest {
    private val root = Client()

    /**
     * Returns readable issue ids in the order the XML result lists them.
     */
    private fun ids(path: String) = Regex("""<issue id="([A-Z]+-\d+)"""").findAll(root.get(path).body).map { it.groupValues[1] }.toList()

    @Test
    fun `an issue is made with its fields, read, changed and deleted`() {
        newProject("IRA")
        // affectsVersion=1.0,2.0 is split at the comma into two values of "Affected versions".
        val made = root.call("PUT", "/issue?project=IRA&summary=First&description=Some%20**bold**&priority=Major&type=Bug&state=Fixed" +
            "&assignee=root&subsystem=General&affectsVersion=1.0,2.0&fixedInBuild=7.1")
        assertEquals(201, made.status)
        assertTrue(made.location!!.endsWith("/rest/issue/IRA-1"))
        val json = root.get("/issue/IRA-1", json = true).body
        listOf(""""name":"summary","value":["First"]""", """"name":"Priority","value":["Major"],"valueId":["Major"]""",
            """"name":"Affected versions","value":["1.0","2.0"]""", """"name":"Fixed in build","value":["7.1"]""",
            """"name":"Assignee","value":["root"]""", """"name":"State","value":["Fixed"]""").forEach { assertTrue(json.contains(it), json) }
        // with= limits the fields returned, so Priority and comments are left out.
        val limited = root.get("/issue/IRA-1?with=summary&with=state").body
        assertTrue(limited.contains("name=\"State\"") && !limited.contains("name=\"Priority\"") && !limited.contains("<comment"), limited)
        val old = root.get("/issue/byid/IRA-1").body
        assertTrue(old.contains("priority=\"Major\"") && old.contains("resolved=\""), old)
        // The description is treated as Markdown by default, so **bold** renders as strong and
        // comes back as plain words once markup is removed.
        assertEquals("<p>Some <strong>bold</strong></p>\n", root.get("/issue/IRA-1/description?wikifyDescription=true").body)
        assertEquals("Some bold", root.get("/issue/IRA-1/descriptionWithRemovedMarkup").body)

        // With markdown=false the description "a<b>" newline "c" renders escaped, with the newline
        // turned into a br.
        assertEquals(200, root.call("POST", "/issue/IRA-1?summary=Changed&description=a%3Cb%3E%0Ac&markdown=false").status)
        assertEquals("a&lt;b&gt;<br/>c", root.get("/issue/IRA-1/description?wikifyDescription=true").body)
        // An empty summary is refused with 400.
        assertEquals(400, root.call("POST", "/issue/IRA-1?summary=").status)
        assertTrue(root.call("POST", "/issue?project=IRA&summary=Second").body.contains("id=\"IRA-2\""))
        assertEquals(200, root.get("/issue/IRA-1/exists").status)
        assertEquals(200, root.call("DELETE", "/issue/IRA-1").status)
        assertEquals(404, root.get("/issue/IRA-1/exists").status)
        assertEquals(404, root.get("/issue/IRA-9").status)
    }

    @Test
    fun `filters, searches and counts select the right issues`() {
        newProject("IRB")
        newProject("IRC")
        root.newIssue("IRB", "summary=Login%20fails&state=Open&priority=Critical")
        root.newIssue("IRB", "summary=Crash%20on%20start&description=after%20login&state=Fixed&priority=Minor")
        root.newIssue("IRC", "summary=Slow%20page&state=Open&priority=Minor&assignee=root")
        assertEquals(listOf("IRB-1", "IRB-2"), ids("/issue?filter=project:%20IRB"))
        // IRB-2 is Fixed, so #Unresolved keeps only IRB-1.
        assertEquals(listOf("IRB-1"), ids("/issue?filter=project:%20IRB%20%23Unresolved"))
        assertEquals(listOf("IRB-2", "IRC-1"), ids("/issue/search?filter=project:%20IRB,IRC%20priority:%20Minor"))
        // The word search ignores case: it matches IRB-1 by its summary and IRB-2 by "after login"
        // in its description.
        assertEquals(listOf("IRB-1", "IRB-2"), ids("/issue?filter=project:%20IRB,IRC%20LOGIN"))
        // "assignee: me" resolves to root, who is assigned only IRC-1.
        assertEquals(listOf("IRC-1"), ids("/issue?filter=project:%20IRB,IRC%20assignee:%20me"))
        // Ascending by summary puts "Crash on start" before "Login fails".
        assertEquals(listOf("IRB-2", "IRB-1"), ids("/issue?filter=project:%20IRB%20sort%20by:%20summary%20asc"))
        assertEquals(listOf("IRB-2"), ids("/issue?filter=IRB-2&max=5"))
        // after=1 skips the first match, IRB-1.
        assertEquals(listOf("IRB-2"), ids("/issue?filter=project:%20IRB&after=1"))
        assertEquals(listOf("IRC-1"), ids("/issue/byproject/IRC?filter=%23Open"))
        // Each filter parameter produces its own searchResult element.
        assertEquals(2, Regex("<searchResult filter=").findAll(root.get("/issue?filter=%23Critical&filter=%23Minor").body).count())

        assertEquals("""{"value":2}""", root.get("/issue/count?filter=project:%20IRB", json = true).body)
        // With a callback parameter and the JavaScript accept type, the JSON count is wrapped as
        // cb(...).
        assertEquals("cb({\"value\":1})", root.call("GET", "/issue/count?filter=project:%20IRC&callback=cb", accept = "application/x-javascript").body)
        // Counts come back in query order: IRB has 2 issues, and IRC has none Fixed because IRC-1
        // is Open.
        val counts = root.call("POST", "/issue/counts", body = "<queries><query>project: IRB</query><query>project: IRC #Fixed</query></queries>").body
        assertTrue(counts.endsWith("<counts><count>2</count><count>0</count></counts>"), counts)
        assertTrue(root.get("/issue/intellisense?filter=priority:%20Cr").body.contains("<option>Critical</option>"))
    }

    @Test
    fun `issues need a login, the project's rights and a permitted group`() {
        newProject("IRD")
        root.newIssue("IRD", "summary=Open")
        root.call("PUT", "/admin/group/ird-team")
        root.newIssue("IRD", "summary=Hidden&permittedGroup=ird-team")
        // Without a login the answer is 401; a logged-in user without rights gets 403 for both
        // reading and creating.
        assertEquals(401, Client(null).get("/issue/IRD-1").status)
        val user = newUser("issue-user")
        assertEquals(403, user.get("/issue/IRD-1").status)
        assertEquals(403, user.call("PUT", "/issue?project=IRD&summary=x").status)
        newGroupWith("ird-readers", "READ_ISSUE")
        root.call("POST", "/admin/user/issue-user/group/ird-readers")
        // READ_ISSUE opens IRD-1 but not IRD-2, which is limited to ird-team, and the filter lists
        // only the visible issue.
        assertEquals(200, user.get("/issue/IRD-1").status)
        assertEquals(403, user.get("/issue/IRD-2").status)
        assertEquals(listOf("IRD-1"), Regex("""id="(IRD-\d)"""").findAll(user.get("/issue?filter=project:%20IRD").body).map { it.groupValues[1] }.toList())
        // Read rights do not allow updates, so the summary stays unchanged.
        assertEquals(403, user.call("POST", "/issue/IRD-1?summary=Mine").status)
        assertFalse(user.get("/issue/IRD-1").body.contains("Mine"))
    }
}
