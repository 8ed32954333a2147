// Stand-in for the maker's web runtime: the uploaded files of the current multipart request.
package jetbrains.mps.webr.runtime.requestProcessor

import org.apache.commons.fileupload.FileUploadBase
import org.apache.commons.fileupload.disk.DiskFileItem
import org.apache.commons.fileupload.disk.DiskFileItemFactory
import org.apache.commons.fileupload.servlet.ServletFileUpload
import org.apache.commons.fileupload.servlet.ServletRequestContext
import webr.framework.controller.BaseApplication

object FileUploadRequestProcessor {
    private val ATTRIBUTE = FileUploadRequestProcessor::class.java.name + ".fileItems"

    /** The file items (not the form fields) of the request, parsed once and kept in a request attribute. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getFileItems(): List<DiskFileItem> {
        val request = BaseApplication.getRequest()?.takeIf { FileUploadBase.isMultipartContent(ServletRequestContext(it)) } ?: return emptyList()
        return request.getAttribute(ATTRIBUTE) as List<DiskFileItem>?
            ?: ServletFileUpload(DiskFileItemFactory()).parseRequest(request).filter { !it.isFormField }.map { it as DiskFileItem }
                .also { request.setAttribute(ATTRIBUTE, it) }
    }
}
