/*
 * Tests the attachment and comment endpoints of an issue. Files arrive three ways: as multipart
 * uploads, as base64 data URLs, and inside the form of the PUT that creates an issue. They are
 * then listed, served, refused when read through another issue, and deleted. Comments are created
 * in the store, then read, replaced, hidden by a plain delete and removed by a permanent one.
 */
package jetbrains.youtrack.rest

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueComment
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IssueAttachmentCommentTest {
    private val root = Client()

    /**
     * Returns attachment ids in the order the XML listing gives them.
     */
    private fun attachmentIds(issue: String) = Regex("""<fileUrl id="([\d-]+)"""").findAll(root.get("/issue/$issue/attachment").body).map { it.groupValues[1] }.toList()

    @Test
    fun `files are uploaded and sent in base64, listed, served and removed`() {
        newProject("IAC")
        val issue = root.newIssue("IAC", "summary=Files")
        val other = root.newIssue("IAC", "summary=Other")
        // Hand-built multipart body with boundary b0 and CRLF line ends: one "file" part named
        // notes.txt containing "hello file". The request's content type has to name the same
        // boundary.
        val form = "--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"notes.txt\"\r\nContent-Type: text/plain\r\n\r\nhello file\r\n--b0--\r\n"
        val uploaded = root.call("POST", "/issue/$issue/attachment?group=All%20Users", body = form, contentType = "multipart/form-data; boundary=b0")
        assertEquals(201, uploaded.status, uploaded.body)
        assertEquals("hello file", root.get(uploaded.location!!).body)
        // The file URL serves the raw content to root, while Client(null) gets 403 on it.
        assertEquals(403, Client(null).get(uploaded.location).status)

        // The data URL's payload is stored as a file and served back decoded.
        val sent = root.call("POST", "/issue/$issue/base64img", json = true, body = """{"value":"data:text/plain;base64,aGkgdGhlcmU="}""")
        assertEquals(201, sent.status)
        assertEquals("hi there", root.get(sent.location!!).body)
        // A value that is not a data URL is answered with 204 and stores nothing.
        assertEquals(204, root.call("POST", "/issue/$issue/base64img", json = true, body = """{"value":"%%%"}""").status)
        root.call("POST", "/issue/$issue/base64img", json = true, body = """{"value":"data:image/png;base64,aGk=","name":"shot.png"}""")
        // A PUT that creates an issue with a multipart body attaches the file to the new issue;
        // its id is taken from the last segment of the Location.
        val put = root.call("PUT", "/issue?project=IAC&summary=Put", body = form, contentType = "multipart/form-data; boundary=b0")
        assertEquals(1, attachmentIds(put.location!!.substringAfterLast("/")).size)

        val ids = attachmentIds(issue)
        // Three files: notes.txt, the first data URL and shot.png. The "%%%" value added none, and
        // the PUT's file belongs to the other issue.
        assertEquals(3, ids.size)
        assertTrue(root.get("/issue/$issue/attachment", json = true).body.contains(""""name":"shot.png""""))
        assertTrue(root.get("/issue/$issue/attachment/${ids[0]}", json = true).body.contains(""""name":"notes.txt","authorLogin":"root""""))
        // An attachment read through an issue it does not belong to is refused with 403.
        assertEquals(403, root.get("/issue/$other/attachment/${ids[0]}").status)
        assertEquals(200, root.call("DELETE", "/issue/$issue/attachment/${ids[0]}").status)
        // After the first id is deleted, the listing is the remaining ids in the same order, and
        // the old file URL gives 404.
        assertEquals(ids.drop(1), attachmentIds(issue))
        assertEquals(404, root.get(uploaded.location).status)
    }

    @Test
    fun `comments are read, changed, and deleted for now or for good`() {
        newProject("ICM")
        val issue = root.newIssue("ICM", "summary=Talk")
        val comment = MemoryStore.transactional {
            XdIssueComment.new("first <note>", issueByIdProvider.getIssueById(issue)!!.toXd(), XdUser.findUser("root")!!).entityId.toString()
        }
        assertTrue(root.get("/issue/$issue/comment").body.contains("author=\"root\" authorFullName=\"root\" issueId=\"$issue\""))
        // With wikifyDescription the angle brackets in the comment text come back escaped.
        assertTrue(root.get("/issue/$issue/comment/$comment?wikifyDescription=true", json = true).body.contains(""""text":"first &lt;note&gt;""""))
        assertEquals(200, root.call("PUT", "/issue/$issue/comment/$comment", body = "<comment text=\"changed\" permittedGroup=\"All Users\"/>").status)
        assertTrue(root.get("/issue/$issue/comment/$comment").body.contains("text=\"changed\""))

        // A plain delete hides the comment from the list, but a direct read still returns it
        // marked deleted="true". Only permanently=true makes it 404.
        assertEquals(200, root.call("DELETE", "/issue/$issue/comment/$comment").status)
        assertFalse(root.get("/issue/$issue/comment").body.contains("changed"))
        assertTrue(root.get("/issue/$issue/comment/$comment").body.contains("deleted=\"true\""))
        assertEquals(200, root.call("DELETE", "/issue/$issue/comment/$comment?permanently=true").status)
        assertEquals(404, root.get("/issue/$issue/comment/$comment").status)
    }
}
