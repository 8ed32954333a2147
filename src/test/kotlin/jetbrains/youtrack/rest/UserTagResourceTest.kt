/*
 * Covers tags through /user/tag: making one once, reading, renaming, changing its sharing and
 * deleting it. It also covers who sees a tag shared with a group, and the refusal of an unknown
 * group or a missing permission. Groups are made first with root, and each visibleForGroup or
 * updatableByGroup names one of them.
 */
package jetbrains.youtrack.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UserTagResourceTest {
    private val root = Client()

    @Test
    fun `a tag is made once, read, changed and deleted`() {
        // The status is left unchecked, so the group already existing does no harm.
        root.call("PUT", "/admin/group/taggers")
        val made = root.call("PUT", "/user/tag/urgent?visibleForGroup=taggers&untagOnResolve=true")
        assertEquals(201, made.status)
        assertTrue(made.location!!.endsWith("/rest/user/tag/urgent"))
        assertEquals(409, root.call("PUT", "/user/tag/urgent").status)
        assertTrue(root.get("/user/tag").body.contains("<search name=\"urgent\" visibleForGroup=\"taggers\" untagOnResolve=\"true\"/>"))

        // A rename answers 301 with the new location, and untagOnResolve=false is applied in the
        // same call.
        val renamed = root.call("POST", "/user/tag/urgent?newName=hot&updatableByGroup=taggers&untagOnResolve=false")
        assertEquals(301, renamed.status)
        assertTrue(renamed.location!!.endsWith("/rest/user/tag/hot"))
        assertEquals("""{"name":"hot","visibleForGroup":"taggers","updatableByGroup":"taggers","untagOnResolve":false}""",
            root.get("/user/tag/hot", json = true).body)
        // An empty visibleForGroup clears the sharing, and a change without a rename answers 204.
        assertEquals(204, root.call("POST", "/user/tag/hot?visibleForGroup=").status)
        assertTrue(root.get("/user/tag/hot").body.contains("<search name=\"hot\" updatableByGroup=\"taggers\""))

        assertEquals(200, root.call("DELETE", "/user/tag/hot").status)
        assertEquals(404, root.get("/user/tag/hot").status)
    }

    @Test
    fun `a tag shared with a group is seen by its members only`() {
        root.call("PUT", "/admin/group/tag-readers")
        assertEquals(201, root.call("PUT", "/user/tag/shared?visibleForGroup=tag-readers").status)
        assertEquals(201, root.call("PUT", "/user/tag/private").status)
        // newUser puts the user in tag-readers before logging in.
        val member = newUser("tag-member", "tag-readers").get("/user/tag").body
        assertTrue(member.contains("name=\"shared\"") && !member.contains("private"), member)
        assertFalse(newUser("tag-outsider").get("/user/tag").body.contains("shared"))
    }

    @Test
    fun `an unknown sharing group is a bad request that leaves no tag behind`() {
        // An unknown group gives 400, and no tag of that name is made.
        assertEquals(400, root.call("PUT", "/user/tag/orphan?visibleForGroup=no-group").status)
        assertEquals(404, root.get("/user/tag/orphan").status)
    }

    @Test
    fun `making a tag needs CREATE_WATCH_FOLDER`() {
        // A new user lacks CREATE_WATCH_FOLDER, so the PUT gives 403.
        assertEquals(403, newUser("no-tagger").call("PUT", "/user/tag/mine").status)
        assertEquals(401, Client(null).get("/user/tag").status)
    }
}
