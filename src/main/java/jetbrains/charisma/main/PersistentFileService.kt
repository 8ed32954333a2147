package jetbrains.charisma.main

import java.io.File
import java.net.URLEncoder
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.tryFindById
import webr.framework.url.UrlUtil

/** Keeps the attachments' files in data.dir/files, each named by its attachment's id, and serves them under /_persistent. */
object PersistentFileService {
    private val folder get() = File(System.getProperty("data.dir", "data"), "files")

    fun fileOf(attachment: XdIssueAttachment) = File(folder, attachment.entityId.toString())

    fun write(attachment: XdIssueAttachment, content: ByteArray) {
        folder.mkdirs()
        fileOf(attachment).writeBytes(content)
    }

    fun delete(attachment: XdIssueAttachment) = fileOf(attachment).delete()

    /** The file's URL, named by fileName or the attachment's name, with more query parameters if any; relative to the server or absolute. */
    fun urlOf(attachment: XdIssueAttachment, fileName: String?, query: String?, relative: Boolean) =
        (if (relative) "" else UrlUtil.baseUrl) + "/_persistent/" + URLEncoder.encode(fileName ?: attachment.name, "UTF-8").replace("+", "%20") +
            "?file=" + attachment.entityId + (query?.let { "&$it" } ?: "")
}

val persistentFileService = PersistentFileService

/** Sends the file of the attachment that the "file" parameter names, to users who may read it. */
class PersistentFileServlet : HttpServlet() {
    override fun doGet(request: HttpServletRequest, response: HttpServletResponse) = MemoryStore.transactional {
        val attachment = tryFindById(XdIssueAttachment, request.getParameter("file").orEmpty())
        when {
            attachment == null -> response.sendError(HttpServletResponse.SC_NOT_FOUND)
            !attachment.isAccessible(Operation.READ) -> response.sendError(HttpServletResponse.SC_FORBIDDEN)
            else -> {
                response.contentType = attachment.mimeType ?: "application/octet-stream"
                response.outputStream.write(persistentFileService.fileOf(attachment).readBytes())
            }
        }
    }
}
