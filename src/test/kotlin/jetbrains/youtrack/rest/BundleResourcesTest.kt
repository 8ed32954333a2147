/*
 * Runs one script of bundle operations over all five bundle kinds, then checks who may change
 * bundles. Kind holds what differs per kind: the URL segment, the XML root and item names, an
 * attribute for the first value, extra query parameters for a single value, the JSON fragment
 * those produce, and the rename parameter. The loop expects values to keep body order, taken names
 * to give 409 and renames to give 301.
 */
package jetbrains.youtrack.rest

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BundleResourcesTest {
    private val root = Client()

    /** A bundle kind: its path, XML names, what a value's attribute and query set, and its value rename parameter. */
    private class Kind(val path: String, val root: String, val item: String, val attribute: String, val query: String,
                       val shown: String, val newName: String = "newName")

    /**
     * Only the enumeration bundle renames values with newValue. In the version row, releaseDate=9
     * still shows released false, so a release date alone does not mark a version released.
     */
    private val kinds = listOf(
        Kind("bundle", "enumeration", "value", "description=\"first\"", "", "\"description\":\"d\"", newName = "newValue"),
        Kind("stateBundle", "stateBundle", "state", "isResolved=\"true\"", "&isResolved=TRUE", "\"isResolved\":true"),
        Kind("buildBundle", "buildBundle", "build", "assembleDate=\"5\"", "&assembleDate=7", "\"assembleDate\":7"),
        Kind("versionBundle", "versionBundle", "version", "released=\"true\"", "&releaseDate=9&archived=true", "\"releaseDate\":9,\"released\":false,\"archived\":true"),
        Kind("ownedFieldBundle", "ownedFieldBundle", "ownedField", "owner=\"root\"", "&login=root", "\"owner\":\"root\""))

    @Test
    fun `each bundle kind is made with its values in order, changed, renamed and deleted`() {
        for (k in kinds) {
            val path = "/admin/customfield/${k.path}"
            // Values go in as b then a, and the read must keep b first, so order comes from the
            // body, not the alphabet.
            val made = root.call("PUT", path, body = "<${k.root} name=\"K\"><${k.item} ${k.attribute} colorIndex=\"2\">b</${k.item}><${k.item}>a</${k.item}></${k.root}>")
            assertEquals(201, made.status, k.path)
            assertTrue(made.location!!.endsWith("$path/K"), k.path)
            // A second PUT of K answers 409 even with no values.
            assertEquals(409, root.call("PUT", path, body = "<${k.root} name=\"K\"/>").status, k.path)
            val xml = root.get("$path/K").body
            assertTrue(xml.contains("<${k.item} ${k.attribute}") && xml.indexOf(">b<") < xml.indexOf(">a<"), xml)
            assertTrue(root.get(path, json = true).body.contains("\"name\":\"K\""), k.path)

            // Adding c with colorIndex and the kind's own parameters answers 201, and adding it
            // again answers 409. Renaming c onto a is 409 because a is taken; renaming it to e is
            // 301 and keeps the description sent in the same call.
            assertEquals(201, root.call("PUT", "$path/K/c?description=d&colorIndex=3${k.query}").status, k.path)
            assertEquals(409, root.call("PUT", "$path/K/c").status, k.path)
            val value = root.get("$path/K/c", json = true).body
            assertTrue(value.contains("\"value\":\"c\"") && value.contains("\"colorIndex\":3") && value.contains(k.shown), value)
            assertEquals(409, root.call("POST", "$path/K/c?${k.newName}=a").status, k.path)
            assertEquals(301, root.call("POST", "$path/K/c?${k.newName}=e&description=x").status, k.path)
            assertTrue(root.get("$path/K/e").body.contains("description=\"x\""), k.path)
            assertEquals(200, root.call("DELETE", "$path/K/e").status, k.path)
            assertEquals(404, root.get("$path/K/e").status, k.path)

            // Bundles rename with newName for every kind. A POST to the bundle with no parameters
            // answers 400.
            assertEquals(301, root.call("POST", "$path/K?newName=L").status, k.path)
            assertEquals(400, root.call("POST", "$path/L").status, k.path)
            assertTrue(root.get("$path/L").body.contains(">a<"), k.path)
            assertEquals(200, root.call("DELETE", "$path/L").status, k.path)
            // Once deleted, the bundle reads as 403 rather than 404.
            assertEquals(403, root.get("$path/L").status, k.path)
        }
    }

    @Test
    fun `changes need admin or project creation rights, and unreadable bundles count as missing`() {
        // A plain user may make neither a field nor a bundle. Bundle Types reads as 403 but its
        // value Bug as 404, and state and version values as 403. The field Type is 404 and the
        // state bundle list is empty.
        val user = newUser("cf-user")
        assertEquals(403, user.call("PUT", "/admin/customfield/field/Mine?type=enum%5B1%5D").status)
        assertEquals(403, user.call("PUT", "/admin/customfield/bundle", body = "<enumeration name=\"Mine\"/>").status)
        assertEquals(403, user.get("/admin/customfield/bundle/Types").status)
        assertEquals(404, user.get("/admin/customfield/bundle/Types/Bug").status)
        assertEquals(403, user.get("/admin/customfield/stateBundle/States/Fixed").status)
        assertEquals(403, user.get("/admin/customfield/versionBundle/Versions/1.0").status)
        assertEquals(404, user.get("/admin/customfield/field/Type").status)
        assertEquals("[]", user.get("/admin/customfield/stateBundle", json = true).body)

        // Once the user is in a group with CREATE_PROJECT, it can make a bundle and add values to
        // it.
        newGroupWith("cf-creators", "CREATE_PROJECT")
        root.call("POST", "/admin/user/cf-user/group/cf-creators")
        assertEquals(201, user.call("PUT", "/admin/customfield/bundle", body = "<enumeration name=\"Mine\"/>").status)
        assertEquals(201, user.call("PUT", "/admin/customfield/bundle/Mine/Epic").status)
        // Once a project uses the bundle, changing it also needs the right to update that project.
        MemoryStore.transactional {
            // Binds the Mine bundle to the Type field in a new project BND, directly in the store.
            XdBundleProjectCustomField.new {
                project = XdProject.new { name = "Bundles"; shortName = "BND" }
                prototype = XdCustomFieldPrototype.findPrototype("Type")!!
                bundle = XdEnumFieldsBundle.filter { it.name eq "Mine" }.firstOrNull()!!
            }
        }
        // Adding Story is now refused with 403, though the bundle is still readable.
        assertEquals(403, user.call("PUT", "/admin/customfield/bundle/Mine/Story").status)
        assertEquals(200, user.get("/admin/customfield/bundle/Mine").status)
    }
}
