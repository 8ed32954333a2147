/*
 * Drives the login endpoint and the permission checks of the running server over HTTP.
 * Client(null) gives an anonymous client and Client() one already logged in as root, each with its
 * own cookies, so sessions never mix. Users, groups and grants made here stay in the server's
 * shared store, and newUser and newGroupWith check for 201, so each name may be made only once per
 * store.
 */
package jetbrains.youtrack.rest

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LoginAndSecurityTest {
    @Test
    fun `the right password logs in and the session carries the user`() {
        // An anonymous client, so the login under test is the first one this session sees.
        val client = Client(null)
        val reply = client.call("POST", "/user/login?login=root&password=$ROOT_PASSWORD")
        assertEquals(200, reply.status)
        assertEquals("<login>ok</login>", reply.body)
        // The session cookie kept by the client's CookieManager is what makes /user/current answer
        // as root.
        assertTrue(client.get("/user/current", json = true).body.contains("\"login\":\"root\""))
    }

    @Test
    fun `a wrong password is refused and a missing login or password is a bad request`() {
        assertEquals(403, Client(null).call("POST", "/user/login?login=root&password=wrong").status)
        assertEquals(403, Client(null).call("POST", "/user/login?login=nobody&password=wrong").status)
        assertEquals(403, Client(null).call("POST", "/user/login?login=guest&password=x").status)
        // A missing login or a missing password gives 400 rather than the 403 of a wrong password.
        assertEquals(400, Client(null).call("POST", "/user/login?password=wrong").status)
        assertEquals(400, Client(null).call("POST", "/user/login?login=root").status)
    }

    @Test
    fun `the session's own login is reopened without its password`() {
        // Client() is already logged in as root, so logging in again as root succeeds even with a
        // wrong password.
        assertEquals(200, Client().call("POST", "/user/login?login=root&password=wrong").status)
    }

    @Test
    fun `anonymous calls get 401, users without a grant 403, and a group grant lets them through`() {
        // No session gives 401, while a session without the grant gives 403.
        assertEquals(401, Client(null).get("/admin/user").status)
        val user = newUser("sec-user")
        assertEquals(403, user.get("/admin/user").status)
        assertEquals(403, user.get("/admin/group").status)
        newGroupWith("sec-readers", "READ_USER")
        // Joining the group grants READ_USER on the user's existing session: /admin/user opens but
        // /admin/group stays closed.
        assertEquals(200, Client().call("POST", "/admin/user/sec-user/group/sec-readers").status)
        assertEquals(200, user.get("/admin/user").status)
        assertEquals(403, user.get("/admin/group").status)
    }

    @Test
    fun `data outlives a restart`() {
        assertEquals(201, Client().call("PUT", "/admin/group/kept-group?description=kept").status)
        // restart stops the server and starts it again with the same data.dir system property, so
        // the same store on disk is reopened.
        TestServer.restart()
        assertTrue(Client().get("/admin/group/kept-group").body.contains("description=\"kept\""))
    }
}
