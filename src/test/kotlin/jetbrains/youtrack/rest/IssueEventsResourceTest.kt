/*
 * Tests an issue's changes and history endpoints. `changedIssue` makes an issue and applies root's
 * edits: a summary change, then a command that raises priority and adds a comment. It then runs
 * one state change as a second user who has just been given the needed rights. Changes are
 * expected grouped per author, and history returns one snapshot per group, newest first.
 */
package jetbrains.youtrack.rest

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.service.issueByIdProvider
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IssueEventsResourceTest {
    private val root = Client()

    /** An issue changed by root (summary, priority, a comment) and then by root as another user (state). */
    private fun changedIssue(project: String, user: String): String {
        newProject(project)
        val issue = root.newIssue(project, "summary=first&priority=Normal")
        root.call("POST", "/issue/$issue?summary=second")
        root.call("POST", "/issue/$issue/execute?command=Critical&comment=hello")
        newUser(user)
        // The group gives the new user the permissions needed to run the State command through
        // runAs.
        newGroupWith("$user-devs", "READ_ISSUE", "CREATE_ISSUE", "UPDATE_PROJECT")
        root.call("POST", "/admin/user/$user/group/$user-devs")
        // check throws if the command as that user fails, so no test goes on with a history
        // missing the second author.
        check(root.call("POST", "/issue/$issue/execute?command=State%20Fixed&runAs=$user").status == 200)
        return issue
    }

    @Test
    fun `changes are merged by author, with the old and new values of the fields`() {
        val issue = changedIssue("EVA", "ev-user")
        val xml = root.get("/issue/$issue/changes").body
        // Splitting on "<change>" and dropping the text before the first gives one entry per
        // author. Root's three edits merge into the first entry, and the state change forms the
        // second.
        val changes = xml.split("<change>").drop(1)
        assertEquals(2, changes.size, xml)
        assertTrue(changes[0].contains("name=\"summary\"><oldValue>first</oldValue><newValue>second</newValue>") &&
            changes[0].contains("name=\"Priority\"><oldValue>Normal</oldValue><newValue>Critical</newValue>") &&
            changes[0].contains("name=\"updaterName\"><value>root</value>") && changes[0].contains("text=\"hello\""), changes[0])
        assertTrue(changes[1].contains("name=\"State\"><newValue>Fixed</newValue>") && changes[1].contains("<value>ev-user</value>"), changes[1])
        // State had no value before, so the JSON shows an empty oldValue list.
        assertTrue(root.get("/issue/$issue/changes", json = true).body.contains(""""name":"State","oldValue":[],"newValue":["Fixed"]"""))
        // A user without any group is refused the changes with 403.
        assertEquals(403, newUser("ev-stranger").get("/issue/$issue/changes").status)
    }

    @Test
    fun `history shows the issue as it was before each author's changes, newest first`() {
        val issue = changedIssue("EVB", "ev-user2")
        val json = root.get("/issue/$issue/history?with=summary&with=State&with=comment&with=resolved", json = true).body
        // Counts snapshots by how often the issue id marker appears: two snapshots give three
        // pieces.
        val snapshots = json.split("\"id\":\"$issue\"").size - 1
        assertEquals(2, snapshots, json)
        // Splits at the boundary between the first two snapshot objects; the first is the newest.
        val (newest, older) = json.split("},{\"field\"").let { it[0] to it[1] }
        assertTrue(newest.contains(""""name":"State","value":["Fixed"]""") && newest.contains(""""name":"summary","value":["second"]""") &&
            newest.contains(""""name":"resolved""""), newest)
        // The older snapshot is the issue before ev-user's change: no State value and no resolved
        // field, but root's comment is already there.
        assertTrue(older.contains(""""name":"State","value":[]""") && older.contains("\"text\":\"hello\"") && !older.contains(""""name":"resolved""""), older)
        // max=1 keeps a single issue element in the XML history.
        assertEquals(1, root.get("/issue/$issue/history?max=1").body.split("<issue ").size - 1)
        assertTrue(root.get("/issue/$issue?with=State").body.contains("<field name=\"State\"><value>Fixed</value>"))
        // A sprint is created in the store holding the issue, so the sprint field is shown with a
        // value id. The failure message prints the full issue.
        MemoryStore.transactional { XdSprint.new { name = "Sprint 1" }.issues.add(issueByIdProvider.getIssueById(issue)!!.toXd()) }
        assertTrue(root.get("/issue/$issue?with=sprint").body.contains("<field name=\"sprint\"><value id=\""), root.get("/issue/$issue").body)
    }
}
