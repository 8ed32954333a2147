package jetbrains.youtrack.rest

import java.net.CookieManager
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import jetbrains.charisma.main.Main
import org.eclipse.jetty.server.Server

const val ROOT_PASSWORD = "root-secret"

/** The program, started once through its own start on a free port with a fresh data.dir. */
object TestServer {
    private var server: Server? = null

    @Synchronized
    fun ensureStarted() {
        if (server != null) return
        if (System.getProperty("data.dir") == null) {
            System.setProperty("port", ServerSocket(0).use { it.localPort }.toString())
            System.setProperty("data.dir", Files.createTempDirectory("store").toString())
            System.setProperty("root.password", ROOT_PASSWORD)
        }
        server = Main.start()
    }

    @Synchronized
    fun restart() {
        server?.stop()
        server = null
        ensureStarted()
    }
}

class Reply(val status: Int, val body: String, val location: String?)

/** A client with its own cookies, logged in unless login is null. */
class Client(login: String? = "root", password: String = ROOT_PASSWORD) {
    private val http = HttpClient.newBuilder().cookieHandler(CookieManager()).build()

    init {
        TestServer.ensureStarted()
        if (login != null) check(call("POST", "/user/login?login=$login&password=$password").status == 200)
    }

    fun call(method: String, path: String, json: Boolean = false, body: String? = null, contentType: String? = null, accept: String? = null): Reply {
        val type = if (json) "application/json" else "application/xml"
        val request = HttpRequest.newBuilder(URI(if (path.startsWith("http")) path else "http://localhost:${System.getProperty("port")}/rest$path"))
            .header("Accept", accept ?: type).header("Content-Type", contentType ?: type)
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        return Reply(response.statusCode(), response.body(), response.headers().firstValue("Location").orElse(null))
    }

    /** A GET of the path under /rest, or of an absolute URL. */
    fun get(path: String, json: Boolean = false) = call("GET", path, json)

    /** The status and the bytes of a GET of the path under the server's root. */
    fun bytes(path: String): Pair<Int, ByteArray> = http.send(HttpRequest.newBuilder(URI("http://localhost:${System.getProperty("port")}$path")).build(),
        HttpResponse.BodyHandlers.ofByteArray()).let { it.statusCode() to it.body() }
}

/** Makes a user with the password "pw" and returns a client logged in as that user. */
fun newUser(login: String, vararg groups: String): Client {
    val root = Client()
    check(root.call("PUT", "/admin/user/$login?password=pw").status == 201)
    groups.forEach { check(root.call("POST", "/admin/user/$login/group/$it").status == 200) }
    return Client(login, "pw")
}

/** Makes a group whose grant of a new role holds the permissions, in all projects. */
fun newGroupWith(group: String, vararg permissions: String) {
    val root = Client()
    check(root.call("PUT", "/admin/group/$group").status == 201)
    check(root.call("PUT", "/admin/role/$group-role?description=d").status == 201)
    permissions.forEach { check(root.call("POST", "/admin/role/$group-role/permission/$it").status == 200) }
    check(root.call("PUT", "/admin/group/$group/role/$group-role", body = "<userRole name=\"$group-role\"/>").status == 201)
}

/** Makes a project led by root, with the predefined fields. */
fun newProject(key: String) = check(Client().call("PUT", "/admin/project/$key?projectName=$key&projectLeadLogin=root").status == 201)

/** Makes an issue with the query's fields (summary=... and so on) and returns its id, such as "ABC-1". */
fun Client.newIssue(project: String, query: String) = call("PUT", "/issue?project=$project&$query").location!!.substringAfterLast("/")
