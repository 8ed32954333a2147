/*
 * Tests the admin resource for issue link types. It checks list order and reading one type, and
 * creation, where missing or duplicate input is refused. It also checks link counts, partial
 * updates, renaming with a redirect, deletion, and that only reading works without admin rights.
 */
package jetbrains.youtrack.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IssueLinkTypeResourceTest {
    private val root = Client()
    private val types = "/admin/issueLinkType"

    @Test
    fun `link types are listed by name, made, changed, renamed and deleted`() {
        val list = root.get(types).body
        // Requires Depend to be present and listed before Relates. If Relates were missing, its
        // index would be -1, the range would be empty and the check would fail.
        assertTrue(list.indexOf("name=\"Depend\"") in 0 until list.indexOf("name=\"Relates\""), list)
        assertTrue(root.get("$types/Depend", json = true).body.contains(
            """"outwardName":"depends on","inwardName":"is required for","directed":true,"aggregation":false,"readOnly":true"""))
        assertEquals(404, root.get("$types/Nope").status)

        // A directed type without an inwardName is refused with 400.
        assertEquals(400, root.call("PUT", "$types/Blocks?outwardName=blocks&directed=true").status)
        val made = root.call("PUT", "$types/Blocks?outwardName=blocks&inwardName=is%20blocked%20by&directed=true")
        assertEquals(201, made.status)
        assertTrue(made.location!!.endsWith("$types/Blocks"))
        assertEquals(409, root.call("PUT", "$types/Blocks?outwardName=x").status)
        // A new type has no links; substringAfter("?>") drops the XML declaration.
        assertEquals("<count>0</count>", root.get("$types/Blocks/count").body.substringAfter("?>"))

        assertEquals(204, root.call("POST", "$types/Blocks?aggregation=true&outwardName=").status)
        val renamed = root.call("POST", "$types/Blocks?newName=Stops")
        assertEquals(301, renamed.status)
        assertTrue(renamed.location!!.endsWith("$types/Stops"))
        assertTrue(root.get("$types/Stops").body.contains("outwardName=\"blocks\" inwardName=\"is blocked by\" directed=\"true\" aggregation=\"true\""))
        // Renaming onto an existing type is refused with 409, and a second delete gives 404.
        assertEquals(409, root.call("POST", "$types/Stops?newName=Depend").status)
        assertEquals(200, root.call("DELETE", "$types/Stops").status)
        assertEquals(404, root.call("DELETE", "$types/Stops").status)
    }

    @Test
    fun `changes and counts need admin rights`() {
        val user = newUser("link-user")
        // A plain user may list link types, but gets 403 on counts, creation and deletion.
        assertEquals(200, user.get(types).status)
        assertEquals(403, user.get("$types/Depend/count").status)
        assertEquals(403, user.call("PUT", "$types/Mine?outwardName=x").status)
        assertEquals(403, user.call("DELETE", "$types/Relates").status)
    }
}
