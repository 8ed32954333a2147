/*
 * Serves the legacy REST endpoints under /admin/customfield/stateBundle, which list, read, create,
 * rename and delete state bundles and the states inside them. Each handler first requires a
 * logged-in user. Changes also require admin or create-project permission, and reads of a single
 * bundle check read access to it. All lookups go through getBundle and getStateField. These find
 * an entity by exact name and pass it to assertExist with a flag saying whether it must exist or
 * must be absent, so the same helpers serve both fetching and duplicate-name checks. Responses
 * come from created, updated and deleted, built from the bundle's URL.
 */
package jetbrains.youtrack.rest.customfields.state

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

import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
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

@Path("/admin/customfield/stateBundle")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestStateBundleResource : Resource {

    @GET
    fun get(): List<StateBundleRef> {
        IsLoggedInSecurityConstraint.check()
        // Bundles that fail isReadableBundle are left out rather than rejected, so the list shows
        // only what the caller may read, and each remaining bundle becomes a short reference
        // instead of a full bean.
        return XdStatesBundle.all().asSequence().filter { bundle -> isReadableBundle(bundle) }
                .map { bundle -> bundle.toStateBundleRef() }.toList()
    }

    @GET
    @Path("/{bundleName}")
    fun getBundleName(@PathParam("bundleName") bundleName: String): StateBundleBean {
        IsLoggedInSecurityConstraint.check()
        assertBundleIsReadAccessible(bundleName)
        // Passing true makes getBundle fail for an unknown name, so the bean is always built from
        // an existing bundle.
        return StateBundleBean(getBundle(bundleName, true))
    }

    @PUT
    @Consumes("application/xml")
    fun put(bundleBean: StateBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // A bean without a name is rejected before any lookup or creation takes place.
        val bundleName = bundleBean.name ?: throw NullPointerException()
        // fails if a bundle with this name already exists
        getBundle(bundleName, false)
        // Creation comes after the absence check, so a duplicate name fails before any entity is
        // made.
        val bundle = XdStatesBundle.new {
            name = bundleName
        }
        // States keep the order of the request because the list index becomes the ordinal; for
        // example, the third entry gets ordinal 2. A missing list creates an empty bundle.
        bundleBean.state?.forEachIndexed { i, stateBean ->
            XdState.new {
                // A state without a value aborts the request, while a missing colorIndex or
                // isResolved falls back to 0 or false.
                name = stateBean.value ?: throw NullPointerException()
                this.bundle = bundle
                description = stateBean.description
                colorIndex = stateBean.colorIndex ?: 0
                isResolved = stateBean.isResolved ?: false
                ordinal = i
            }
        }
        return created(oldRestBundleService.urlOf(bundle))
    }

    @POST
    @Path("/{bundleName}")
    fun postBundleName(@PathParam("bundleName") bundleName: String,
                       @QueryParam("newName") newName: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // The bundle must exist, and newName is validated only after that lookup.
        val bundle = getBundle(bundleName, true) ?: throw NullPointerException()
        isRequired("newName", newName)
        val oldName = bundle.name
        // Renaming to the current name skips the duplicate check, which would otherwise find this
        // same bundle and fail.
        if (newName != oldName) {
            getBundle(newName ?: throw NullPointerException(), false)
            bundle.name = newName
        }
        // oldName was read before the rename, so the response can report both names.
        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}")
    fun deleteBundleName(@PathParam("bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // An unknown name fails inside getBundle before deleted is called.
        return deleted(getBundle(bundleName, true))
    }

    @GET
    @Path("/{bundleName}/{fieldName}")
    fun getBundleNameFieldName(@PathParam("bundleName") bundleName: String,
                               @PathParam("fieldName") fieldName: String): StateBean {
        IsLoggedInSecurityConstraint.check()
        assertBundleIsReadAccessible(bundleName)
        val bundle = getBundle(bundleName, true) ?: throw NullPointerException()
        // The state must both exist and be readable by the caller, otherwise getStateField reports
        // it as missing.
        return StateBean(getStateField(bundle, fieldName, true) ?: throw NullPointerException())
    }

    @PUT
    @Path("/{bundleName}/{stateName}")
    fun putBundleNameStateName(@PathParam("bundleName") bundleName: String,
                               @PathParam("stateName") stateName: String,
                               @QueryParam("isResolved") isResolved: String?,
                               @QueryParam("localizedName") localizedName: String?,
                               @QueryParam("description") description: String?,
                               @QueryParam("colorIndex") colorIndex: Int?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = getBundle(bundleName, true) ?: throw NullPointerException()
        // fails if a state with this name already exists in the bundle
        getStateField(bundle, stateName, false)
        XdState.new {
            this.bundle = bundle
            name = stateName
            // New states go to the end: if the highest ordinal in the bundle is 5, this one gets
            // 6.
            ordinal = bundle.highestOrdinal + 1
        }.apply {
            if (isResolved != null) {
                // isResolved arrives as text, and Kotlin's toBoolean yields true only for "true"
                // in any letter case, so "yes" or "1" become false.
                this.isResolved = isResolved.toBoolean()
            }
            // Unlike the other options, description is assigned even when it is absent.
            this.description = description
            if (colorIndex != null) {
                this.colorIndex = colorIndex
            }
            if (localizedName != null) {
                this.localizedName = localizedName
            }
        }
        return created(oldRestBundleService.urlOf(bundle))
    }

    @POST
    @Path("/{bundleName}/{stateName}")
    fun postBundleNameStateName(@PathParam("bundleName") bundleName: String,
                                @PathParam("stateName") stateName: String,
                                @QueryParam("newName") newName: String?,
                                @QueryParam("isResolved") isResolved: Boolean?,
                                @QueryParam("localizedName") localizedName: String?,
                                @QueryParam("description") description: String?,
                                @QueryParam("colorIndex") colorIndex: Int?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = getBundle(bundleName, true) ?: throw NullPointerException()
        val state = getStateField(bundle, stateName, true) ?: throw NullPointerException()
        // An empty localizedName counts as absent. A non-empty one on a state that cannot be
        // localized rejects the request before any other field changes.
        if (localizedName != null && localizedName.isNotEmpty()) {
            if (state.canBeLocalized()) {
                state.localizedName = localizedName
            } else {
                throw BadRequestException("Field is not localized")
            }
        }
        if (isResolved != null) {
            state.isResolved = isResolved
        }
        if (description != null) {
            state.description = description
        }
        val oldName = state.name
        // The duplicate check runs only for a real change, so resending the current name does not
        // collide with the state itself; an empty newName leaves the name unchanged.
        if (newName != null && newName.isNotEmpty() && newName != oldName) {
            getStateField(bundle, newName, false)
            state.name = newName
        }
        if (colorIndex != null) {
            state.colorIndex = colorIndex
        }
        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}/{fieldName}")
    fun deleteBundleNameFieldName(@PathParam("bundleName") bundleName: String,
                                  @PathParam("fieldName") fieldName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = getBundle(bundleName, true) ?: throw NullPointerException()
        // Deletion uses the same readable-and-existing lookup, so a state the caller cannot read
        // cannot be deleted by name.
        return deleted(getStateField(bundle, fieldName, true))
    }

    private fun getBundle(bundleName: String, shouldExist: Boolean): XdStatesBundle? {
        // Matches the bundle name exactly and takes the first hit.
        val bundle = XdStatesBundle.filter { bundle -> bundle.name eq bundleName }.firstOrNull()
        // With shouldExist true a missing bundle fails, and with false an existing one does, which
        // provides the duplicate checks before create and rename.
        assertExist("State field bundle", bundle, bundleName, shouldExist)
        return bundle
    }

    /**
     * Example: if the caller cannot read a state named Fixed, a read of Fixed fails as missing,
     * yet creating Fixed or renaming to it still fails as a duplicate, because the absence check
     * sees the raw match.
     */
    private fun getStateField(bundle: XdStatesBundle, fieldName: String, shouldExist: Boolean): XdState? {
        val found = bundle.children.filterIsInstance(XdState).filter { fld -> fld.name eq fieldName }.firstOrNull()
        // states the user may not read are treated as missing, but still block their name
        val field = if (found != null && found.isAccessible(Operation.READ)) found else null
        assertExist("State field", if (shouldExist) field else found, fieldName, shouldExist)
        // Returns null for a match the caller cannot read, even though one was found.
        return field
    }
}
