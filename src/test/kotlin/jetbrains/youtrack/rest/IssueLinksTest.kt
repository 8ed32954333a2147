/*
 * Tests issue links made through REST, where the target is given by entity id and a role of the
 * link type. Each link is listed from both issues, and deleting one issue removes the link.
 * Watchers and tags are set directly in the store and then read back over REST.
 */
package jetbrains.youtrack.rest

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.tag.watch
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IssueLinksTest {
    private val root = Client()

    @Test
    fun `issues are linked and show their links both ways, their watchers and tags`() {
        newProject("ILK")
        val a = root.newIssue("ILK", "summary=A")
        val b = root.newIssue("ILK", "summary=B")
        root.call("PUT", "/admin/issueLinkType/Needs?outwardName=needs&inwardName=is%20needed%20by&directed=true")
        // The link body names the other issue by its entityId, not by its readable id, so that id
        // is read from b's XML.
        val bId = Regex("""entityId="([\d-]+)"""").find(root.get("/issue/$b").body)!!.groupValues[1]
        // Asking from a with the inward role "is needed by" makes b the source and a the target,
        // as the expected string shows.
        assertEquals(200, root.call("PUT", "/issue/$a/link", body = "<value type=\"Needs\" role=\"is needed by\">$bId</value>").status)
        val link = """"typeName":"Needs","typeOutward":"needs","typeInward":"is needed by","source":"$b","target":"$a""""
        assertTrue(root.get("/issue/$a/link", json = true).body.contains(link))
        assertTrue(root.get("/issue/$b/link", json = true).body.contains(link))
        // A role that belongs to neither side of the type gives 400, an unknown type gives 404,
        // and an unknown entity id gives 404.
        assertEquals(400, root.call("PUT", "/issue/$a/link", body = "<value type=\"Needs\" role=\"blocks\">$bId</value>").status)
        assertEquals(404, root.call("PUT", "/issue/$a/link", body = "<value type=\"Nope\" role=\"x\">$bId</value>").status)
        assertEquals(404, root.call("PUT", "/issue/$a/link", body = "<value type=\"Needs\" role=\"needs\">99-99</value>").status)
        assertTrue(root.get("/admin/issueLinkType/Needs/count").body.endsWith("<count>1</count>"))
        // Deleting b also drops the link from a's listing.
        root.call("DELETE", "/issue/$b")
        assertFalse(root.get("/issue/$a/link").body.contains("\"$b\""))

        MemoryStore.transactional {
            val issue = issueByIdProvider.getIssueById(a)!!.toXd<XdIssue>()
            val user = XdUser.findUser("root")!!
            watch(issue, user)
            // findOrCreate makes root's "urgent" tag if needed, and the issue is added to it.
            XdIssueTag.findOrCreate(user, "urgent").issues.add(issue)
        }
        assertTrue(root.get("/issue/$a/watcher").body.endsWith("<watchers><watcher>root</watcher></watchers>"))
        assertTrue(root.get("/issue/$a/tags", json = true).body.contains("""{"value":"urgent"}"""))
    }
}
