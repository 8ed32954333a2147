/*
 * Chooses an attachment file name that doesn't collide with files on the issue or on the logged-in
 * user's draft comment for it, by appending a number to the base name. getUniqueAttachmentIndex
 * scans those files for the highest matching numeric suffix. The name overloads turn that index
 * into the final file name.
 */
package jetbrains.youtrack.rest.issue

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.getDraftComment

import kotlinx.dnq.query.asIterable

import org.apache.commons.io.FilenameUtils
import org.apache.commons.lang.math.NumberUtils

fun XdIssue.getUniqueAttachmentIndex(desiredName: String?, desiredExtension: String?): Int {
    // A null or empty name gets index 1, which means no numeric suffix.
    if (desiredName == null || desiredName.isEmpty()) {
        return 1
    }

    var attachmentIndex = 1
    val draftComment = xdLoggedInUser.getDraftComment(this)
    val commentAttachments = draftComment?.attachments?.asIterable() ?: emptyList()
    val attachments = this.attachments.asIterable() + commentAttachments
    for (file in attachments) {
        val baseName = FilenameUtils.getBaseName(file.name)
        if (baseName.startsWith(desiredName)) {
            val extension = FilenameUtils.getExtension(file.name)
            // The base-name prefix match is case-sensitive but the extension match ignores case.
            // Files without an extension are never counted, even when the desired extension is
            // null or empty.
            if (extension != null && extension.isNotEmpty() && extension.equals(desiredExtension, true)) {
                val fileNameTail = baseName.substring(desiredName.length)
                // For "report" and "pdf" with report.pdf and report3.pdf attached, the tails give
                // 1 and 3, so the index becomes 4. A tail like "X" parses to -1 and is ignored.
                val fileNumericTail = if (fileNameTail.isEmpty()) 1 else NumberUtils.toInt(fileNameTail, -1)
                if (fileNumericTail >= attachmentIndex) {
                    attachmentIndex = fileNumericTail + 1
                }
            }
        }
    }
    return attachmentIndex
}

fun XdIssue.getUniqueAttachmentName(baseName: String, extension: String?): String {
    val idx = this.getUniqueAttachmentIndex(baseName, extension)
    return getUniqueAttachmentName(idx, baseName, extension)
}

fun getUniqueAttachmentName(idx: Int, baseName: String, extension: String?): String {
    // An index of 1 or less keeps the bare base name, while ("report", 4, "pdf") gives
    // "report4.pdf". A null or empty extension drops the dot.
    val name = if (idx > 1) "$baseName$idx" else baseName
    return if (extension != null && extension.isNotEmpty()) "$name.$extension" else name
}
