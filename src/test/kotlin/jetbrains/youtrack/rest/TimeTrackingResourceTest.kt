/*
 * Covers work items of an issue: logging, reading, changing and deleting them, the permissions for
 * one's own and others' items, and bulk import. trackedIssue makes a project, turns its time
 * tracking on directly in the store and files one issue. Items are sent as XML or JSON bodies, and
 * the id of a new item is read from the last segment of the Location header.
 */
package jetbrains.youtrack.rest

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TimeTrackingResourceTest {
    private val root = Client()

    /** A project with time tracking on, and an issue of it. */
    private fun trackedIssue(project: String): String {
        newProject(project)
        MemoryStore.transactional { XdProject.findByKey(project)!!.timeTrackingSettings.enabled = true }
        return root.newIssue(project, "summary=Tracked")
    }

    @Test
    fun `work items are logged, read, changed and deleted`() {
        val issue = trackedIssue("TTA")
        val path = "/issue/$issue/timetracking/workitem"
        // The work type Testing is accepted here, while Dancing below is refused with 400.
        val made = root.call("POST", path, body = "<workItem><date>86400000</date><duration>90</duration><description>fixing</description>" +
            "<worktype><name>Testing</name></worktype></workItem>")
        assertEquals(201, made.status)
        val item = made.location!!.substringAfterLast("/")
        // The item's location lies under the issue's work item path.
        assertTrue(made.location.endsWith("/rest$path/$item"))
        val json = root.get("$path/$item", json = true).body
        assertTrue(json.contains(""""date":86400000""") && json.contains(""""duration":90""") && json.contains(""""name":"Testing""""), json)
        // Both date and duration are required, and an unknown author login gives 400.
        assertEquals(400, root.call("POST", path, body = "<workItem><duration>5</duration></workItem>").status)
        assertEquals(400, root.call("POST", path, body = "<workItem><date>1</date></workItem>").status)
        assertEquals(400, root.call("POST", path, body = "<workItem><date>1</date><duration>5</duration><author login=\"nobody\"/></workItem>").status)

        // A PUT changes only the fields it gives, so the description fixing stays.
        assertEquals(200, root.call("PUT", "$path/$item", body = "<workItem><duration>30</duration></workItem>").status)
        assertTrue(root.get(path).body.contains("<duration>30</duration><description>fixing</description>"))
        assertEquals(400, root.call("PUT", "$path/$item", body = "<workItem><worktype><name>Dancing</name></worktype></workItem>").status)
        val elsewhere = "/issue/${root.newIssue("TTA", "summary=Other")}/timetracking/workitem/$item"
        // The item belongs to the first issue, so reaching it through another issue's path gives
        // 404 to both PUT and DELETE.
        assertEquals(404, root.call("PUT", elsewhere, body = "<workItem><duration>45</duration></workItem>").status)
        assertEquals(404, root.call("DELETE", elsewhere).status)
        assertEquals(200, root.call("DELETE", "$path/$item").status)
        assertEquals(404, root.get("$path/$item").status)

        newProject("TTB")
        val untracked = root.newIssue("TTB", "summary=Untracked")
        assertEquals(400, root.get("/issue/$untracked/timetracking/workitem").status)
    }

    @Test
    fun `users log their own work, and need more to log others'`() {
        val issue = trackedIssue("TTC")
        val path = "/issue/$issue/timetracking/workitem"
        val user = newUser("tt-user")
        // The group grants reading and creating work items, but not acting for another author.
        newGroupWith("tt-workers", "READ_ISSUE", "READ_WORK_ITEM", "CREATE_WORK_ITEM")
        root.call("POST", "/admin/user/tt-user/group/tt-workers")
        // Naming root as the author is refused for this user with 403.
        assertEquals(403, user.call("POST", path, body = "<workItem><date>1</date><duration>5</duration><author login=\"root\"/></workItem>").status)
        // With no author given, the item is logged for the calling user.
        assertEquals(201, user.call("POST", path, body = "<workItem><date>1</date><duration>5</duration></workItem>").status)
        val others = root.call("POST", path, body = "<workItem><date>2</date><duration>7</duration><author login=\"root\"/></workItem>")
        // Deleting root's item is refused, though READ_WORK_ITEM still lets the user see it below.
        assertEquals(403, user.call("DELETE", "$path/${others.location!!.substringAfterLast("/")}").status)
        assertTrue(user.get(path).body.contains("<duration>7</duration>"))
    }

    @Test
    fun `work items are imported with their authors, and bad ones are reported`() {
        val issue = trackedIssue("TTD")
        // The durations 30, 20 and -40 add up to 10, and afterwards the list shows a duration of
        // 10 and none of 20.
        val items = """[{"date":100,"duration":30,"author":{"login":"root"},"worktype":{"name":"Development"}},
            {"date":200,"duration":20,"author":{"login":"root"}},{"date":300,"duration":-40,"author":{"login":"root"}}]"""
        assertEquals(200, root.call("PUT", "/import/issue/$issue/workitems", json = true, body = items).status)
        val logged = root.get("/issue/$issue/timetracking/workitem", json = true).body
        assertTrue(logged.contains(""""duration":10""") && !logged.contains(""""duration":20"""), logged)

        // Meeting is made as a work type in the store, yet the import below still reports it as an
        // unknown worktype.
        MemoryStore.transactional { XdWorkItemType.new { name = "Meeting" } }
        // Five items, each with one fault: an unknown author, no date, an author without a login,
        // the Meeting work type, and no duration.
        val bad = root.call("PUT", "/import/issue/$issue/workitems", body = "<workItems><workItem><date>1</date><duration>5</duration>" +
            "<author login=\"nobody\"/></workItem><workItem><duration>5</duration><author login=\"root\"/></workItem><workItem><date>1</date>" +
            "<duration>5</duration><author/></workItem><workItem><date>1</date><duration>5</duration><author login=\"root\"/>" +
            "<worktype><name>Meeting</name></worktype></workItem><workItem><date>1</date><author login=\"root\"/></workItem></workItems>")
        // The reply lists one error per item, in the order the items were sent.
        assertEquals(400, bad.status)
        assertTrue(bad.body.contains("<item><error>Unknown value [nobody] of field [author.login]</error></item>" +
            "<item><error>Field [date] is required</error></item><item><error>Field [author.login] is required</error></item>" +
            "<item><error>Unknown value [Meeting] of field [worktype]</error></item><item><error>Field [duration] is required</error></item>"), bad.body)
        // A lone duration of -5 makes a negative total, which is refused with a general error.
        assertTrue(root.call("PUT", "/import/issue/$issue/workitems", json = true, body = """[{"date":1,"duration":-5,"author":{"login":"root"}}]""")
            .body.contains(""""generalError":"Work items total should be non-negative""""))
        // None of the refused items, all with a duration of 5, was logged.
        assertFalse(root.get("/issue/$issue/timetracking/workitem").body.contains("<duration>5</duration>"))
    }
}
