/*
 * Tests ImportUtil and the import beans directly inside store transactions. The first test imports
 * a user, a Relates link and the same attachment twice, then checks the results over REST. The
 * second test checks how AttachmentBean.parse fills in defaults, and how it and CommentBean.check
 * record problems in an ItemReport, which is compared as compact XML by `errors`.
 */
package jetbrains.youtrack.rest

import java.io.StringReader
import java.io.StringWriter
import javax.xml.bind.JAXB
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.admin.ImportUtil
import jetbrains.youtrack.admin.IssueLinkStub
import jetbrains.youtrack.admin.UserStub
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.restImport.AttachmentBean
import jetbrains.youtrack.restImport.CommentBean
import jetbrains.youtrack.restImport.ItemReport
import org.apache.commons.fileupload.disk.DiskFileItem
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportUtilTest {
    private val root = Client()

    /**
     * Marshals the report with JAXB and removes whitespace between tags, so that a pretty-printed
     * ">\n  <" becomes "><" and the expected errors can be matched as one string.
     */
    private fun errors(report: ItemReport) = StringWriter().also { JAXB.marshal(report, it) }.toString().replace(Regex(">\\s+<"), "><")

    /**
     * Builds an uploaded-file item holding the given text. `use` closes the output stream, so the
     * content is complete before the import reads it.
     */
    private fun file(name: String, text: String) = (DiskFileItemFactory().createItem("file", "text/plain", false, name) as DiskFileItem)
        .apply { outputStream.use { it.write(text.toByteArray()) } }

    @Test
    fun `users, links and attachments are imported`() {
        newProject("IMP")
        val (a, b) = listOf(root.newIssue("IMP", "summary=A"), root.newIssue("IMP", "summary=B"))
        MemoryStore.transactional {
            // The login "imp ted" contains a space, yet the user is later read and used as
            // imp_ted.
            ImportUtil().importUsers(listOf(object : UserStub {
                override fun getLogin() = "imp ted"
                override fun getFullName() = "Ted Imported"
                override fun getEmail() = "ted@example.com"
                override fun getJabber(): String? = null
            }))
            ImportUtil().importLinks(listOf(object : IssueLinkStub {
                override fun getLinkPrototype() = XdIssueLinkPrototype.find("Relates")!!.entity
                override fun getSource() = issueByIdProvider.getIssueById(a)!!
                override fun getTarget() = issueByIdProvider.getIssueById(b)!!
            }))
            repeat(2) {
                // The parse arguments are issue id, author login, group name, creation time in
                // milliseconds (shown back as created 1000) and the file.
                ImportUtil().importAttachment(AttachmentBean().apply { parse(a, "imp_ted", "All Users", 1000L, file("log.txt", "logged")) })
            }
        }
        assertTrue(root.get("/admin/user/imp_ted").body.contains("fullName=\"Ted Imported\""))
        assertTrue(root.get("/issue/$a/link").body.contains("typeName=\"Relates\""))
        val files = root.get("/issue/$a/attachment", json = true).body
        assertEquals(1, Regex(""""name":"log.txt"""").findAll(files).count(), files)
        assertTrue(files.contains(""""authorLogin":"imp_ted","group":"All Users","created":1000"""), files)
    }

    @Test
    fun `attachment and comment beans report what is wrong`() {
        MemoryStore.transactional {
            // Every input here is missing or unknown: no issue, author "ghost", group "No Group",
            // no time and no file.
            val attachment = AttachmentBean().apply { parse(null, "ghost", "No Group", null, null) }
            // The unknown author falls back to root and the missing time is filled with a positive
            // value. Neither gets an error line, while the missing issue, the unknown group and
            // the missing file each get one.
            assertEquals(XdUser.findUser("root")!!.entity, attachment.author)
            assertTrue(attachment.created!! > 0)
            assertTrue(errors(attachment.itemReport).contains("<error>Field [issue] is required</error><error>Unknown value [No Group] of field " +
                "[group]</error><error>Field [MIME attachment] is required</error>"))

            // One report is shared by all three check calls, so errors pile up in call order.
            val report = ItemReport()
            val good = JAXB.unmarshal(StringReader("<comment author=\"root\" text=\"hi\" created=\"5\" permittedGroup=\"All Users\"/>"), CommentBean::class.java)
            assertEquals(XdUser.findUser("root")!!.entity as Any, good.check(report).author)
            // The permittedGroup property is still null after check, even though the XML names
            // "All Users", and the report shows no failure.
            assertEquals(null as Any?, good.permittedGroup)
            assertFalse(report.isFailed)
            JAXB.unmarshal(StringReader("<comment author=\"nobody\" permittedGroup=\"Nope\"/>"), CommentBean::class.java).check(report)
            JAXB.unmarshal(StringReader("<comment text=\"hi\" created=\"5\"/>"), CommentBean::class.java).check(report)
            // Traced in order: the second comment gives the unknown author, the missing text, the
            // missing created and the unknown permittedGroupName. The third comment, which has no
            // author, adds "Unknown value [null]".
            assertTrue(errors(report).contains("<error>Unknown value [nobody] of field [comment.author]</error><error>Field [comment.text] is required" +
                "</error><error>Field [comment.created] is required</error><error>Unknown field [comment.permittedGroupName]</error>" +
                "<error>Unknown value [null] of field [comment.author]</error>"), errors(report))
        }
    }
}
