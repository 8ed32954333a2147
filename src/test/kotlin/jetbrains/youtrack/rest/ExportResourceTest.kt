/*
 * Tests the export resource. It builds project EXP directly in the store with two normal issues,
 * one draft, a Priority value and a Depend link. It then checks issue export in XML and JSON,
 * paging with after and max, export of all links, and the 403 given to a plain user.
 */
package jetbrains.youtrack.rest

import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.charisma.persistent.defaultProjectTemplate
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExportResourceTest {
    private val root = Client()

    /**
     * Counts issues by splitting on "<issue>": n issues give n+1 pieces. For example, two issues
     * give 3 pieces and so 2, and a body with none gives 1 piece and so 0.
     */
    private fun issues(body: String) = body.split("<issue>").size - 1

    @Test
    fun `a project's issues and all links are exported, paged, for low-level readers only`() {
        MemoryStore.transactional {
            val leader = XdUser.findUser("root")!!
            val project = defaultProjectTemplate.projectBuilder.withName("Export").withShortName("EXP").withLeader(leader).buildProject()
            issueType.getProjectField(project)!!.delete() // BundleResourcesTest wants the Types bundle in no project
            val a = XdIssue.new(leader, project) { summary = "First"; description = "d" }
            val b = XdIssue.new(leader, project) { summary = "Second" }
            // The draft issue is not exported, which is why the full export below counts 2.
            XdIssue.new(leader, project) { summary = "Draft"; isDraft = true }
            issuePriority.getProjectField(project)!!.setValueString(a, "Major")
            // Links the first issue to the second, exported later as source EXP-1 and target
            // EXP-2.
            XdIssueLinkPrototype.find("Depend")!!.link(a, b)
        }
        val all = root.get("/export/EXP/issues").body
        assertEquals(2, issues(all), all)
        assertTrue(all.contains("<field name=\"Priority\"><value>Major</value></field>"), all)
        assertTrue(all.contains("<field name=\"summary\"><value>First</value></field><field name=\"description\"><value>d</value>"), all)
        assertTrue(root.get("/export/EXP/issues", json = true).body.contains("{\"name\":\"summary\",\"value\":[\"Second\"]"))
        // after=1 skips the first issue, so the page holds only "Second".
        val second = root.get("/export/EXP/issues?after=1&max=5").body
        assertTrue(issues(second) == 1 && second.contains("Second"), second)
        // With max=0 the export still returns one issue, as the assertion expects.
        assertEquals(1, issues(root.get("/export/EXP/issues?max=0").body))
        assertEquals(404, root.get("/export/NOPE/issues").status)

        assertTrue(root.get("/export/links?max=100").body.contains("<link typeName=\"Depend\" source=\"EXP-1\" target=\"EXP-2\"/>"))
        assertTrue(root.get("/export/links?max=100", json = true).body.contains("{\"typeName\":\"Depend\",\"source\":\"EXP-1\",\"target\":\"EXP-2\"}"))
        // An offset past every link gives an empty links element; substringAfter("?>") drops the
        // XML declaration.
        assertEquals("<links/>", root.get("/export/links?after=100").body.substringAfter("?>"))

        val user = newUser("export-user")
        // A user without export rights gets 403 on both the issue and the link export.
        assertEquals(403, user.get("/export/EXP/issues").status)
        assertEquals(403, user.get("/export/links").status)
    }
}
