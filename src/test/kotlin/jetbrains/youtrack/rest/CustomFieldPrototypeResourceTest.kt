/*
 * Tests the admin resource for custom field types and field prototypes under /admin/customfield.
 * Types are read as a list and by name. A prototype is created with PUT, where invalid or
 * duplicate input is refused, then renamed with POST, which redirects. Deletion completes
 * asynchronously, so the test polls until the prototype is gone. The last test checks that
 * localized names are accepted only on predefined fields and bundle values.
 */
package jetbrains.youtrack.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CustomFieldPrototypeResourceTest {
    private val root = Client()
    private val field = "/admin/customfield/field"

    @Test
    fun `field types are listed and read by name`() {
        assertTrue(root.get("/admin/customfield/type").body.contains("<fieldType name=\"state[1]\" url=\"http://"))
        // The type name "user[*]" has to be URL-encoded in the path as user%5B*%5D.
        assertEquals("""{"name":"user[*]","valueType":"user","isMultiValue":true}""", root.get("/admin/customfield/type/user%5B*%5D", json = true).body)
        assertEquals(404, root.get("/admin/customfield/type/nope").status)
    }

    @Test
    fun `a prototype is made once, read, renamed and deleted`() {
        // The name is sent padded with a space and a tab (%20, %09). Because the Location ends in
        // "Severity", the name is stored trimmed.
        val made = root.call("PUT", "$field/%20Severity%09?type=enum%5B1%5D&bundle=Types&isPrivate=true")
        assertEquals(201, made.status)
        assertTrue(made.location!!.endsWith("$field/Severity"))
        assertTrue(root.get("$field/Severity").body.contains(
            "name=\"Severity\" type=\"enum[1]\" isPrivate=\"true\" visibleByDefault=\"false\" autoAttached=\"false\" defaultBundle=\"Types\""))
        // A name that already exists gets 409.
        assertEquals(409, root.call("PUT", "$field/Severity?typeName=enum%5B1%5D").status)
        // Leaving out the type, or naming a bundle that does not exist, gets 400.
        assertEquals(400, root.call("PUT", "$field/Other").status)
        assertEquals(400, root.call("PUT", "$field/Other?type=enum%5B1%5D&bundle=Nope").status)

        // One POST renames the prototype and changes its flags and default bundle together; the
        // 301 Location points at the new name.
        val renamed = root.call("POST", "$field/Severity?newName=Impact&isPrivate=false&autoAttached=true&bundle=Priorities")
        assertEquals(301, renamed.status)
        assertTrue(renamed.location!!.endsWith("$field/Impact"))
        assertTrue(root.get("$field/Impact", json = true).body.contains(""""isPrivate":false,"visibleByDefault":false,"autoAttached":true,"defaultBundle":"Priorities""""))
        // Renaming onto an existing prototype (Priority) is refused with 409.
        assertEquals(409, root.call("POST", "$field/Impact?newName=Priority").status)
        assertFalse(root.get(field, json = true).body.contains("Severity"))

        // 202 means the deletion has only been accepted, so the loop below waits up to 50 times
        // 100 ms for reads to return 404.
        assertEquals(202, root.call("DELETE", "$field/Impact").status)
        var waited = 0
        while (root.get("$field/Impact").status != 404 && waited++ < 50) Thread.sleep(100)
        assertEquals(404, root.get("$field/Impact").status)
        // Deleting a prototype that is already gone gets 404.
        assertEquals(404, root.call("DELETE", "$field/Impact").status)
    }

    @Test
    fun `only the predefined fields and values take a localized name`() {
        // Type is a predefined field, so its localized name is accepted (204) and shown next to
        // the name.
        assertEquals(204, root.call("POST", "$field/Type?localizedName=Genre").status)
        assertTrue(root.get("$field/Type").body.contains("name=\"Type\" localizedName=\"Genre\""))
        // A field created by the test itself refuses a localized name with 400.
        root.call("PUT", "$field/Own?type=state%5B1%5D")
        assertEquals(400, root.call("POST", "$field/Own?localizedName=Mine").status)

        // Bundle values follow the same rule: the predefined state Open accepts a localized name,
        // while a newly added Later gets 400.
        assertEquals(204, root.call("POST", "/admin/customfield/stateBundle/States/Open?localizedName=Ouvert").status)
        assertTrue(root.get("/admin/customfield/stateBundle/States/Open").body.contains("localizedName=\"Ouvert\""))
        root.call("PUT", "/admin/customfield/stateBundle/States/Later")
        assertEquals(400, root.call("POST", "/admin/customfield/stateBundle/States/Later?localizedName=Plus%20tard").status)
    }
}
