/*
 * Serves the legacy REST endpoints under /admin/customfield/versionBundle that list, read, create,
 * rename and delete version bundles and the versions inside them, returning XML or JSON beans.
 * Each endpoint first requires a logged-in user. It then checks either read access to the bundle
 * or the admin-or-create-project permission before touching data. All lookups go through
 * findBundle and getVersion. Their shouldExist flag lets the same helper either fetch an entity
 * that must exist or check that a new name is still free.
 */
package jetbrains.youtrack.rest.customfields.versions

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

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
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

@Path("/admin/customfield/versionBundle")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestVersionsBundleResource : Resource {

    @GET
    fun get(): List<ProjectVersionBundleRef> {
        IsLoggedInSecurityConstraint.check()
        // Loads every bundle and drops, in memory, those the caller cannot read, so the list holds
        // only readable bundles.
        return XdProjectVersionsBundle.all().asSequence()
                .filter { it.isAccessible(Operation.READ) }
                .map { ProjectVersionBundleRef(it) }
                .toList()
    }

    @GET
    @Path("/{bundleName}")
    fun getBundleName(@PathParam("bundleName") bundleName: String): ProjectVersionBundleBean {
        IsLoggedInSecurityConstraint.check()
        // Access is checked by name before the lookup; findBundle with shouldExist true then
        // handles a missing bundle.
        assertBundleIsReadAccessible(bundleName)
        return ProjectVersionBundleBean(findBundle(bundleName, true))
    }

    @PUT
    @Consumes("application/xml")
    fun put(bundleBean: ProjectVersionBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // A body without a name fails here with a NullPointerException before any entity is
        // created.
        val bundleName = bundleBean.name!!
        // The result is ignored; the call is made for its assertExist check with shouldExist
        // false, run before a bundle with this name is created.
        findBundle(bundleName, false)

        val bundle = XdProjectVersionsBundle.new {
            name = bundleName
        }
        // Versions are created in the order given, and each list position becomes the ordinal,
        // e.g. the third bean gets ordinal 2; absent colorIndex, archived and released fall back
        // to 0, false and false.
        bundleBean.version?.forEachIndexed { index, bean ->
            XdProjectVersion.new {
                // Each version bean must carry a value, which becomes the version name.
                name = bean.value!!
                this.bundle = bundle
                this.description = bean.description
                this.colorIndex = bean.colorIndex ?: 0
                this.archived = bean.archived ?: false
                this.released = bean.released ?: false
                this.ordinal = index
                this.releaseDate = bean.releaseDate
            }
        }
        return created(oldRestBundleService.urlOf(bundle))
    }

    @POST
    @Path("/{bundleName}")
    fun postBundleName(@PathParam("bundleName") bundleName: String, @QueryParam("newName") newName: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        // The bundle is looked up before newName is checked, so a missing bundle is reported ahead
        // of a missing parameter.
        isRequired("newName", newName)

        val oldName = bundle.name
        // Renaming to the current name skips the free-name check, which would otherwise find this
        // very bundle.
        if (newName != oldName) {
            findBundle(newName!!, false)
            bundle.name = newName
        }

        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}")
    fun deleteBundleName(@PathParam("bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)
        // findBundle's nullable result is passed on to deleted as is.
        return deleted(bundle)
    }

    @GET
    @Path("/{bundleName}/{versionName}")
    fun getBundleNameVersionName(@PathParam("bundleName") bundleName: String, @PathParam("versionName") versionName: String): ProjectVersionBean {
        IsLoggedInSecurityConstraint.check()
        assertBundleIsReadAccessible(bundleName)
        val bundle = findBundle(bundleName, true)!!
        val version = getVersion(bundle, versionName, true)!!
        return ProjectVersionBean(version)
    }

    @PUT
    @Path("/{bundleName}/{versionName}")
    fun putBundleNameVersionName(@PathParam("bundleName") bundleName: String, @PathParam("versionName") versionName: String, @QueryParam("description") description: String?, @QueryParam("colorIndex") colorIndex: Int?, @QueryParam("releaseDate") releaseDate: Long?, @QueryParam("released") released: Boolean, @QueryParam("archived") archived: Boolean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        getVersion(bundle, versionName, false)

        // The new version is linked by adding it to bundle.children rather than setting its
        // bundle, and no ordinal is set; colorIndex keeps the entity default unless one is given.
        XdProjectVersion.new {
            bundle.children.add(this)
            this.name = versionName
            this.description = description
            this.releaseDate = releaseDate
            // released and archived are non-nullable Booleans, so under JAX-RS rules a missing
            // query parameter arrives as false.
            this.released = released
            this.archived = archived
            if (colorIndex != null) this.colorIndex = colorIndex
        }

        return created(oldRestBundleService.urlOf(bundle))
    }

    @POST
    @Path("/{bundleName}/{versionName}")
    fun postBundleNameVersionName(
            @PathParam("bundleName") bundleName: String,
            @PathParam("versionName") versionName: String,
            @QueryParam("newName") newName: String?,
            @QueryParam("description") description: String?,
            @QueryParam("colorIndex") colorIndex: Int?,
            @QueryParam("releaseDate") releaseDate: Long?,
            @QueryParam("released") released: Boolean?,
            @QueryParam("archived") archived: Boolean?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        val version = getVersion(bundle, versionName, true)!!
        // Only parameters that are present change the version; an empty description is ignored
        // like a missing one, so this endpoint cannot clear a description.
        if (description != null && description.isNotEmpty()) {
            version.description = description
        }

        if (releaseDate != null) {
            version.releaseDate = releaseDate
        }
        if (released != null) {
            version.released = released
        }
        if (archived != null) {
            version.archived = archived
        }
        if (colorIndex != null) {
            version.colorIndex = colorIndex
        }
        val oldName = version.name
        // Empty or unchanged names skip the check, which getVersion with shouldExist false
        // performs only within this bundle.
        if (newName != null && newName.isNotEmpty() && newName != oldName) {
            getVersion(bundle, newName, false)
            version.name = newName
        }

        // newName is passed to updated as is, even when it is null or empty and no rename
        // happened.
        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}/{versionName}")
    fun deleteBundleNameVersionName(@PathParam("bundleName") bundleName: String, @PathParam("versionName") versionName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        val version = getVersion(bundle, versionName, true)
        // getVersion returns null for a version the caller cannot read, and that null is passed on
        // to deleted.
        return deleted(version)
    }


    private fun findBundle(bundleName: String, shouldExist: Boolean): XdProjectVersionsBundle? {
        // Matches the name exactly and takes the first hit, with no ordering if several bundles
        // share a name.
        val bundle = XdProjectVersionsBundle.filter { it.name eq bundleName }.firstOrNull()
        assertExist("Version bundle", bundle, bundleName, shouldExist)
        return bundle
    }

    private fun getVersion(bundle: XdProjectVersionsBundle, versionName: String, shouldExist: Boolean): XdProjectVersion? {
        // Only children of type XdProjectVersion are searched, so version names are matched within
        // this bundle alone.
        val version = bundle.children.filterIsInstance(XdProjectVersion)
                .filter { it.name eq versionName }
                .firstOrNull()
        // versions the current user may not read are treated as missing, but still block their name
        val field = if (version == null || !version.isAccessible(Operation.READ)) null else version
        // Example: if version 1.0 exists but is unreadable, a lookup with shouldExist true passes
        // null and 1.0 looks absent, while creating or renaming to 1.0 passes the raw entity and
        // finds it.
        assertExist("State field", if (shouldExist) field?.entity else version, versionName, shouldExist)
        // Callers get either a readable version or null, never an unreadable one.
        return field
    }
}
