/*
 * Exercises the query-assist endpoints suggest, underline and underlineAndSuggest against a
 * project SRCH that has the State field. The init block runs for each test instance and makes the
 * project directly in the store only when it is absent, so all instances share one project.
 * Queries go through q for URL encoding, and replies are checked as XML or JSON fragments.
 */
package jetbrains.youtrack.rest

import java.net.URLEncoder
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.service.recentSearchesContainer
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SearchResourceTest {
    private val root = Client()

    init {
        MemoryStore.transactional {
            if (XdProject.findByKey("SRCH") == null) {
                // Attaching the State prototype with its default bundle makes the value In
                // Progress known to the searches below.
                val state = XdCustomFieldPrototype.findPrototype("State")!!
                XdBundleProjectCustomField.new {
                    project = XdProject.new { name = "Search"; shortName = "SRCH" }
                    prototype = state
                    bundle = state.defaults.bundle as XdFieldBundle
                }
            }
        }
    }

    /**
     * URL-encodes as UTF-8, so spaces become + and braces, colons and # are escaped.
     */
    private fun q(text: String) = URLEncoder.encode(text, "UTF-8")

    @Test
    fun `suggest completes the token at the caret, then the recent searches`() {
        // Stores a recent search for root, which suggest must list after the field completions.
        MemoryStore.transactional { recentSearchesContainer.remember(XdUser.findUser("root")!!, "State: Open") }
        // Caret 99 lies past the 9-character query, so the reply gives 9. The token In spans 7 to
        // 9 and matches characters 1 to 3 of {In Progress}.
        val xml = root.get("/search/suggest?query=${q("State: In")}&caret=99").body
        assertTrue(xml.contains("<caret>9</caret>") && xml.contains("<completion start=\"7\" end=\"9\"/><match start=\"1\" end=\"3\"/>" +
            "<option>{In Progress}</option><styleClass>value</styleClass><suffix> </suffix>"), xml)
        // With the caret after St, the completion State with the suffix ": " must come before the
        // recent search State: Open.
        val json = root.get("/search/suggest?query=St&caret=2&optionsLimit=0", json = true).body
        assertTrue(json.indexOf("\"option\":\"State\",\"complete\":null,\"suffix\":\": \"") in 0 until json.indexOf("\"option\":\"State: Open\""), json)
        assertTrue(root.get("/search/suggest?query=sor&caret=3").body.contains("<option>sort by</option>"))
    }

    @Test
    fun `underline styles each token, with unknown names and values as errors`() {
        val query = q("project: SRCH State: {In Progress} Nope: x #Unresolved foo")
        // The value {In Progress} starts at 21, after "project: SRCH State: ", and its 13
        // characters end at 34.
        assertTrue(root.get("/search/underline?query=$query").body.contains("<start>21</start><end>34</end><styleClass>value</styleClass>"))
        val json = root.get("/search/underline?query=$query", json = true).body
        // Eight ranges in order: project and SRCH, State and its value, the unknown field Nope and
        // its value x as errors, then #Unresolved as a keyword and foo as plain text.
        assertEquals(listOf("field", "value", "field", "value", "error", "error", "keyword", "text"),
            Regex("\"styleClass\":\"(\\w+)\"").findAll(json).map { it.groupValues[1] }.toList(), json)
    }

    @Test
    fun `underlineAndSuggest answers both for one query`() {
        // %23 is #, and "#Unres" has six characters, so the caret defaults to 6 and underline
        // marks the whole token as an error.
        val xml = root.get("/search/underlineAndSuggest?query=%23Unres").body
        assertTrue(xml.contains("<underline><query>#Unres</query><ranges><start>0</start><end>6</end><styleClass>error</styleClass>"), xml)
        assertTrue(xml.contains("<suggest><query>#Unres</query><caret>6</caret>") && xml.contains("<option>Unresolved</option>"), xml)
        assertTrue(root.get("/search/underlineAndSuggest?query=%23Unres", json = true).body.contains("\"option\":\"Unresolved\""))
    }

    @Test
    fun `unknown folders are dropped, and a login is needed`() {
        // An unknown wfId still gives 200.
        assertEquals(200, root.get("/search/suggest?wfId=nope&query=x").status)
        val guest = Client(null)
        listOf("suggest", "underline", "underlineAndSuggest").forEach { assertEquals(401, guest.get("/search/$it?query=x").status, it) }
    }
}
