/*
 * Serves an older REST API for bundles of owned field values. It lists, reads, creates, renames
 * and deletes bundles, and adds, reads, edits and removes the values inside them. Every handler
 * first requires a logged-in user, and all six handlers that change data also require admin or
 * create-project permission. Lookups go through getBundle and getOwnedField, whose shouldExist
 * flag makes each call either a must-exist fetch or a check that the name is still free, with
 * assertExist deciding. Results are reported through created, updated and deleted, using a URL
 * that oldRestBundleService builds for the bundle.
 */
package jetbrains.youtrack.rest.customfields.ownedEnum

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.customfields.assertBundleIsReadAccessible
import jetbrains.youtrack.rest.customfields.assertHasAdminOrCreateProjectPermission
import jetbrains.youtrack.rest.customfields.oldRestBundleService
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull

@Path("/admin/customfield/ownedFieldBundle")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestOwnedEnumsBundleResource : Resource {

    /**
     * Bundles the caller cannot read are dropped from the list silently rather than failing the
     * request.
     */
    @GET
    fun get(): List<OwnedFieldBundleRef> {
        IsLoggedInSecurityConstraint.check()

        return XdOwnedFieldBundle.all().asSequence()
            .filter { it.isAccessible(Operation.READ) }
            .map { OwnedFieldBundleRef(it) }
            .toList()
    }

    @GET
    @Path("/{bundleName}")
    fun getBundleName(@PathParam("bundleName") bundleName: String): OwnedFieldBundleBean {
        IsLoggedInSecurityConstraint.check()
        assertBundleIsReadAccessible(bundleName)
        return OwnedFieldBundleBean(getBundle(bundleName, true))
    }

    @PUT
    @Consumes("application/xml")
    fun put(bundleBean: OwnedFieldBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // The bundle name is mandatory: a body without one fails here, before any entity is
        // created.
        val bundleName = bundleBean.name!!
        // With shouldExist false this lookup acts as a uniqueness check. The result is discarded,
        // and the name must not already belong to any bundle, readable or not.
        getBundle(bundleName, false)

        val newBundle = XdOwnedFieldBundle.new {
            name = bundleName
        }

        // Each value gets its position in the submitted list as its ordinal, so the body order
        // becomes the bundle order. colorIndex defaults to 0, a missing owner leaves the value
        // without one, and an unknown login fails the request.
        bundleBean.ownedField?.forEachIndexed { index: Int, bean: OwnedFieldBean ->
            XdOwnedField.new {
                name = bean.value!!
                bundle = newBundle
                description = bean.description
                colorIndex = bean.colorIndex ?: 0
                owner = getUser(bean.owner)
                ordinal = index
            }
        }

        return created(oldRestBundleService.urlOf(newBundle))
    }

    @POST
    @Path("/{bundleName}")
    fun postBundleName(@PathParam("bundleName") bundleName: String, @QueryParam("newName") newName: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val ownedFieldBundle = getBundle(bundleName, true)!!
        // This runs after the bundle lookup, so an unknown bundle is reported before a missing
        // newName.
        isRequired("newName", newName)

        val oldName = ownedFieldBundle.name
        // Renaming to the current name skips the uniqueness check, which would otherwise find the
        // bundle itself and fail.
        if (newName != oldName) {
            getBundle(newName!!, false) // assert there is no exist bundle with the new name
            ownedFieldBundle.name = newName
        }
        return updated(oldRestBundleService.urlOf(ownedFieldBundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}")
    fun deleteBundleName(@PathParam("bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        return deleted(getBundle(bundleName, true))
    }

    @GET
    @Path("/{bundleName}/{fieldName}")
    fun getBundleNameFieldName(@PathParam("bundleName") bundleName: String, @PathParam("fieldName") fieldName: String): OwnedFieldBean {
        // Reading a single value needs only a login plus the read access that getBundle enforces,
        // unlike the handlers that write.
        IsLoggedInSecurityConstraint.check()

        val bundle = getBundle(bundleName, true)!!
        val ownedField = getOwnedField(bundle, fieldName, true)!!
        return OwnedFieldBean(ownedField)
    }

    @PUT
    @Path("/{bundleName}/{fieldName}")
    fun putBundleNameFieldName(@PathParam("bundleName") bundleName: String,
                               @PathParam("fieldName") fieldName: String,
                               @QueryParam("description") description: String?,
                               @QueryParam("colorIndex") colorIndex: Int?,
                               @QueryParam("login") login: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        val bundle = getBundle(bundleName, true)!!

        // With shouldExist false this rejects a name already used in this bundle; the same name
        // may still exist in other bundles.
        getOwnedField(bundle, fieldName, false)

        val field = XdOwnedField.new {
            this.bundle = bundle
            this.name = fieldName
            // The new value is placed after all existing ones, e.g. a highestOrdinal of 4 gives
            // ordinal 5.
            this.ordinal = bundle.highestOrdinal + 1
        }

        if (login != null) {
            field.owner = getUser(login)
        }

        field.description = description
        if (colorIndex != null) {
            field.colorIndex = colorIndex
        }

        // The returned location is the bundle's URL, not one for the new value.
        return created(oldRestBundleService.urlOf(bundle))
    }

    @POST
    @Path("/{bundleName}/{fieldName}")
    fun postBundleNameFieldName(@PathParam("bundleName") bundleName: String,
                               @PathParam("fieldName") fieldName: String,
                               @QueryParam("newName") newName: String?,
                               @QueryParam("description") description: String?,
                               @QueryParam("colorIndex") colorIndex: Int?,
                               @QueryParam("newOwner") newOwner: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        val bundle = getBundle(bundleName, true)!!
        val field = getOwnedField(bundle, fieldName, true)!!

        // Any parameter left out (null) keeps its current value; e.g. sending only colorIndex=3
        // changes just the color.
        if (newOwner != null) {
            field.owner = getUser(newOwner)
        }

        val oldName = field.name
        if (newName != null) {
            // An empty newName is ignored, and renaming to the same name skips the duplicate
            // check, which would otherwise find the field itself.
            if (newName.isNotEmpty() && oldName != newName) {
                getOwnedField(bundle, newName, false)
                field.name = newName
            }
        }
        if (description != null)  field.description = description
        if (colorIndex != null) field.colorIndex = colorIndex

        // updated receives newName exactly as sent, which can be null or empty even when no rename
        // happened.
        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}/{fieldName}")
    fun deleteBundleNameFieldName(@PathParam("bundleName") bundleName: String, @PathParam("fieldName") fieldName: String): Response {
        IsLoggedInSecurityConstraint.check()

        assertHasAdminOrCreateProjectPermission()
        val bundle = getBundle(bundleName, true)!!
        return deleted(getOwnedField(bundle, fieldName, true))
    }

    /**
     * Exact-name lookup. With shouldExist true a missing or unreadable bundle fails; with false any
     * match fails.
     */
    private fun getBundle(bundleName: String, shouldExist: Boolean): XdOwnedFieldBundle? {
        val bundle = XdOwnedFieldBundle
            .filter { eq(it.name, bundleName) }.firstOrNull()
        // a bundle the current user cannot read is treated as missing
        val result = if (bundle == null || !bundle.isAccessible(Operation.READ)) null else bundle
        // When the bundle must exist, the read-filtered result is checked; when it must be absent,
        // the unfiltered match is checked.
        assertExist("Owned field bundle", if (shouldExist) result else bundle, bundleName, shouldExist)
        return result
    }

    private fun getUser(login: String?): XdUser? {
        // A null login means "no owner" and returns null without a lookup; a login that matches no
        // user fails in assertExist.
        val loginVal = login ?: return null
        val user = XdUser.findUser(loginVal)
        assertExist("Field owner", user, loginVal, true)
        return user!!
    }

    private fun getOwnedField(bundle: XdOwnedFieldBundle, fieldName: String, shouldExist: Boolean): XdOwnedField? {
        // Only this bundle's children of type XdOwnedField are searched, by exact name. No read
        // check happens here, so callers rely on getBundle for that.
        val field = bundle.children.filterIsInstance(XdOwnedField)
                .filter { eq(it.name, fieldName) }.firstOrNull()
        assertExist("Owned field", field, fieldName, shouldExist)
        return field
    }
}
