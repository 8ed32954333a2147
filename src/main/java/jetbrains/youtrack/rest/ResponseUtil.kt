/*
 * Shared helpers for REST resources: response builders for the created, updated and deleted
 * outcomes, checks that abort a request by throwing, and a filter for invalid XML characters. The
 * checks return nothing on success, so callers depend on the exceptions to stop processing.
 */
package jetbrains.youtrack.rest

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTAlreadyExistsException
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.youtrack.core.security.Permission

import kotlinx.dnq.XdEntity

import webr.framework.url.UrlUtil.Url

fun created(url: Url) = Response.created(url.toURI()).build()!!

/**
 * Gives 301 with the new location only when a non-empty newName differs from oldName. For example,
 * oldName "a" with newName "b" gives 301, while null, "" or "a" gives 204.
 */
fun updated(url: Url, oldName: String, newName: String?) =
    (if (newName != null && !newName.isEmpty() && newName != oldName) {
        Response.status(Response.Status.MOVED_PERMANENTLY).location(url.toURI())
    } else {
        Response.noContent()
    }).build()!!

/**
 * A null entity yields 204 and nothing is deleted. Otherwise the entity is deleted and 200 with a
 * UTF-8 text/plain type is returned. When blocked is true, the call first waits for the permission
 * cache to recalculate.
 */
fun deleted(entity: XdEntity?, blocked: Boolean = false) =
    (if (entity == null) {
        Response.noContent()
    } else {
        entity.delete()
        if (blocked) {
            waitForPermissionCacheRecalculation()
        }
        Response.ok().type(MediaType.TEXT_PLAIN_TYPE.toString() + ";charset=UTF-8")
    }).build()!!

/**
 * Only the two mismatched cases throw. A null entity with shouldExist true throws not-found, and a
 * non-null entity with shouldExist false throws already-exists.
 */
fun assertExist(entityType: String, entity: Any?, name: String, shouldExist: Boolean) {
    val exists = entity != null
    when {
        shouldExist && !exists -> throw RESTNotFoundException(entityType, name)
        !shouldExist && exists -> throw RESTAlreadyExistsException(entityType, name)
    }
}

fun ensure(condition: Boolean, message: String) {
    if (!condition) {
        // tag() puts the message into the ETag header of the 400 response, not into its body.
        throw WebApplicationException(Response.status(Response.Status.BAD_REQUEST).tag(message).build())
    }
}

fun isRequired(name: String, value: Any?) {
    ensure(value != null, "$name is required")
}

fun isRequired(name: String, value: String?) {
    // This String overload also rejects the empty string, but whitespace-only values pass.
    ensure(value != null && value != "", "$name is required")
}

fun createSecurityErrorMessage(p: Permission): String {
    return "You do not have permissions to " + p.getVisibleName()
}

fun waitForPermissionCacheRecalculation() {
    OldImportUtil.waitForPermissionCacheRecalculation()
}

fun removeInvalidXmlChars(source: String): String {
    // Keeps only the characters that XML 1.0 allows: tab, LF, CR and the listed ranges. Other
    // control characters are removed.
    val pattern = "[^\u0009\u000A\u000D\u0020-\uD7FF\uE000-\uFFFD\\x{10000}-\\x{10FFFF}]"
    val regex = Regex(pattern)
    return regex.replace(source, "")
}
