/*
 * Exposes REST handlers under /admin/customfield/buildBundle for listing, reading, creating,
 * renaming and deleting build bundles and the builds inside them, all within a transaction. Every
 * handler first checks that the caller is logged in, and every handler that changes data also
 * requires admin or create-project permission. Lookups go through findBundle and findBuild, which
 * call assertExist either to demand that a name exists (shouldExist true) or to demand that a name
 * is still free before a create or rename (false). Reads return bean wrappers, and writes return
 * created, updated or deleted responses built around the entity's URL.
 */
package jetbrains.youtrack.rest.customfields.build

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

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.customfields.assertBundleIsReadAccessible
import jetbrains.youtrack.rest.customfields.assertHasAdminOrCreateProjectPermission
import jetbrains.youtrack.rest.customfields.oldRestBundleService
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.updated

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull

import webr.framework.url.UrlUtil

@Path("/admin/customfield/buildBundle")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestBuildsBundleResource : Resource {
    @GET
    fun get(): List<BuildBundleRef> {
        IsLoggedInSecurityConstraint.check()

        // Only bundles the caller may READ are listed, and each one becomes a reference rather
        // than a full bean.
        return XdBuildsBundle.all()
                .asSequence()
                .filter { it.isAccessible(Operation.READ) }
                .map(::BuildBundleRef)
                .toList()
    }

    @GET
    @Path("/{bundleName}")
    fun getBundleName(@PathParam("bundleName") bundleName: String): BuildBundleBean {
        IsLoggedInSecurityConstraint.check()
        assertBundleIsReadAccessible(bundleName)

        // The !! takes for granted that assertExist has already stopped the request when no
        // readable bundle matches the name.
        return BuildBundleBean(findBundle(bundleName, true)!!)
    }

    @PUT
    @Consumes("application/xml")
    fun put(bundleBean: BuildBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // This call runs only for its check that no bundle, readable or not, already has this
        // name, and its result is discarded.
        findBundle(bundleBean.name!!, false)

        val newBundle = XdBuildsBundle.new {
            name = bundleBean.name!!
        }

        // Builds are created in list order, so three entries get ordinals 0, 1 and 2. A missing
        // colorIndex becomes 0, and a build with a null value makes !! throw NullPointerException.
        bundleBean.build?.forEachIndexed { index, buildBean ->
            XdBuild.new {
                name = buildBean.value!!
                bundle = newBundle
                assembleDate = buildBean.assembleDate
                description = buildBean.description
                colorIndex = buildBean.colorIndex ?: 0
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

        val bundle = findBundle(bundleName, true)!!

        // newName is checked only after the bundle lookup, so a missing bundle is reported before
        // a missing newName.
        isRequired("newName", newName)

        val oldName = bundle.name
        // When the new name equals the old one, the free-name check is skipped, since with false
        // it would match the bundle itself.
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

        // bundle is not unwrapped here and is passed to deleted exactly as findBundle returned it.
        val bundle = findBundle(bundleName, true)
        return deleted(bundle)
    }

    @GET
    @Path("/{bundleName}/{buildName}")
    fun getBundleNameBuildName(@PathParam("bundleName") bundleName: String,
                               @PathParam("buildName") buildName: String): BuildBean {
        IsLoggedInSecurityConstraint.check()
        val bundle = findBundle(bundleName, true)!!

        // The build is looked up only among this bundle's children, so the same build name in
        // another bundle is never matched.
        return BuildBean(findBuild(bundle, buildName, true))
    }

    @PUT
    @Path("/{bundleName}/{buildName}")
    fun putBundleNameBuildName(@PathParam("bundleName") bundleName: String,
                               @PathParam("buildName") buildName: String,
                               @QueryParam("description") description: String?,
                               @QueryParam("colorIndex") colorIndex: Int?,
                               @QueryParam("assembleDate") assembleDate: Long?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!

        // The name only has to be free within this bundle, so other bundles may hold builds with
        // the same name.
        findBuild(bundle, buildName, false)

        // The new build is linked from both sides: it is added to the bundle's children and its
        // bundle field is set. A missing colorIndex becomes 0.
        val newBuild = XdBuild.new {
            bundle.children.add(this)
            this.assembleDate = assembleDate
            this.bundle = bundle
            this.assembleDate = assembleDate
            this.description = description
            this.colorIndex = colorIndex ?: 0
            name = buildName
        }

        return created(getUrl(newBuild))
    }

    @POST
    @Path("/{bundleName}/{buildName}")
    fun postBundleNameBuildName(@PathParam("bundleName") bundleName: String,
                                @PathParam("buildName") buildName: String,
                                @QueryParam("newName") newName: String?,
                                @QueryParam("description") description: String?,
                                @QueryParam("colorIndex") colorIndex: Int?,
                                @QueryParam("assembleDate") assembleDate: Long?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        val build = findBuild(bundle, buildName, true)!!

        // Each optional parameter is applied only when present, so an omitted one leaves its field
        // unchanged.
        if (assembleDate != null) {
            build.assembleDate = assembleDate
        }
        val oldName = build.name
        // A null, empty or unchanged newName leaves the name as it is, yet updated still receives
        // newName as given, which may be null.
        if (newName != null && newName.isNotEmpty() && newName != oldName) {
            findBuild(bundle, newName, false)
            build.name = newName
        }

        description?.let{ build.description = description }
        colorIndex?.let{ build.colorIndex = colorIndex }

        return updated(getUrl(build), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}/{buildName}")
    fun deleteBundleNameBuildName(@PathParam("bundleName") bundleName: String,
                                  @PathParam("buildName") buildName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findBundle(bundleName, true)!!
        val build = findBuild(bundle, buildName, true)

        return deleted(build)
    }

    /**
     * Only children of type XdBuild are considered, and the first one whose name equals buildName
     * is used. shouldExist works the same way as in findBundle.
     */
    private fun findBuild(bundle: XdBuildsBundle, buildName: String, shouldExist: Boolean): XdBuild? {
        val build = bundle.children
                .filterIsInstance(XdBuild)
                .filter { eq(it.name, buildName) }
                .firstOrNull()

        assertExist("Build", build, buildName, shouldExist)
        return build
    }

    /**
     * Builds the path admin/customfield/buildBundle/<bundle name>/<build name>, which matches the
     * per-build handlers above. The !! requires that the build is attached to a bundle.
     */
    private fun getUrl(build: XdBuild) = UrlUtil.getRestPathUri("admin", "customfield", "buildBundle")
            .addPathElements(build.bundle!!.name, build.name)
            .addQueryParameters()

    /**
     * For shouldExist true, existence is judged on validBundle, which is null for a bundle the caller
     * lacks READ access to, so an unreadable bundle counts as absent; the bundle itself is still
     * returned. For false, any bundle of that name is taken, so names stay unique.
     */
    private fun findBundle(bundleName: String, shouldExist: Boolean): XdBuildsBundle? {
        // The first bundle with exactly this name is taken, whatever the caller's access to it.
        val foundBundle = XdBuildsBundle
                .filter { eq(it.name, bundleName) }
                .firstOrNull()
        val validBundle = if (foundBundle != null && foundBundle.isAccessible(Operation.READ)) foundBundle else null

        assertExist("Build bundle", if (shouldExist) validBundle else foundBundle, bundleName, shouldExist)
        return foundBundle
    }
}
