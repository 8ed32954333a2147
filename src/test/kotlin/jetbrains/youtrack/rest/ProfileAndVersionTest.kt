/*
 * Checks the version endpoint and the per-user flag of unseen features. The flag starts true for
 * each new user, turns false once that user posts allFeaturesSeen, and is false for the anonymous
 * guest, who may not post at all.
 */
package jetbrains.youtrack.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ProfileAndVersionTest {
    @Test
    fun `the version comes from the project's version`() {
        val xml = Client(null).get("/workflow/version").body
        // The reply is passed as the failure message, so a mismatch shows the whole XML.
        assertTrue(xml.contains("<version>1.0</version>") && xml.contains("<build>0</build>"), xml)
    }

    @Test
    fun `features stay unseen until the user has seen them all`() {
        val user = newUser("feature-user")
        assertEquals("true", user.get("/profile/hasUnseenFeatures", json = true).body)
        assertEquals("OK", user.call("POST", "/profile/allFeaturesSeen").body)
        assertEquals("false", user.get("/profile/hasUnseenFeatures").body)
        // The flag belongs to each user: another new user still has unseen features.
        assertEquals("true", newUser("feature-other").get("/profile/hasUnseenFeatures").body)
    }

    @Test
    fun `guests have no features to see`() {
        assertEquals("false", Client(null).get("/profile/hasUnseenFeatures").body)
        assertEquals(401, Client(null).call("POST", "/profile/allFeaturesSeen").status)
    }
}
