/*
 * Checks the workflow download endpoint, which answers outside /rest with a zip. The zip holds
 * each script of the workflow as a .js entry and a customFields.xml describing the projects'
 * fields and bundles. The workflow is made directly in the store, its entity id is passed as id,
 * and the bytes are unpacked into a map from entry name to text before checking them.
 */
package jetbrains.youtrack.rest

import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorkflowDownloadTest {
    private val root = Client()

    @Test
    fun `a workflow downloads as a zip of its scripts and the projects' custom fields`() {
        // %5B1%5D encodes [1], and both fields are auto-attached, so they appear in the project
        // WFL made next.
        root.call("PUT", "/admin/customfield/field/Due?type=dateTime%5B1%5D&autoAttached=true")
        root.call("PUT", "/admin/customfield/field/Notes?type=text%5B1%5D&autoAttached=true")
        newProject("WFL")
        // Makes a workflow with one script and returns its entity id as text for the download URL.
        val id = MemoryStore.transactional {
            XdScriptPackage.new { name = "notify" }.also { workflow ->
                workflow.scripts.add(XdScript.new { name = "on-change"; content = "exports.rule = {};" })
            }.entityId.toString()
        }
        val (status, zip) = root.bytes("/action/WorkflowDistributive?id=$id")
        assertEquals(200, status)
        // nextEntry gives null after the last entry, which ends the sequence, and each readBytes
        // reads only the current entry.
        val entries = ZipInputStream(ByteArrayInputStream(zip)).use { input ->
            generateSequence { input.nextEntry }.associate { it.name to input.readBytes().decodeToString() }
        }
        assertEquals("exports.rule = {};", entries["on-change.js"])
        val fields = entries["customFields.xml"]!!
        assertTrue(fields.startsWith("<instance>") && fields.contains("<project name=\"WFL\">"), fields)
        assertTrue(fields.contains("<bundle name=\"States\" type=\"state\">") && Regex("""<bundle name="Assignees" type="user">\s*<value>root</value>""").containsMatchIn(fields), fields)
        // A field of type dateTime is written with the type instant, and a text field below with
        // the type string.
        assertTrue(Regex("""name="Due" domain="WORKFLOW" id="[\d-]+">\s*<typeRef cardinality="single">\s*<type name="instant"/>""").containsMatchIn(fields), fields)
        assertTrue(Regex("""name="Notes" domain="WORKFLOW" id="[\d-]+">\s*<typeRef cardinality="single">\s*<type name="string"/>""").containsMatchIn(fields), fields)

        assertEquals(404, root.bytes("/action/WorkflowDistributive").first)
        // A missing id or an unknown one gives 404, while a user without a grant gets 403.
        assertEquals(404, root.bytes("/action/WorkflowDistributive?id=99-99").first)
        assertEquals(403, newUser("wf-user").bytes("/action/WorkflowDistributive?id=$id").first)
    }
}
