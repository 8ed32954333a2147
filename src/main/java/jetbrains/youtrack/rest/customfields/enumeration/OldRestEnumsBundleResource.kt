/*
 * Serves the enum custom-field bundles and their values over REST under /admin/customfield/bundle,
 * inside a transaction. Every endpoint first requires a logged-in user; reads then need READ
 * access to the bundle, and changes need admin or create-project permission plus UPDATE access on
 * the bundle. Lookups go through getBundle and getField, which pass the found entity and the
 * expected presence to assertExist. Create and rename paths call them with shouldExist false
 * before changing anything, so a name already taken is reported instead of duplicated. Responses
 * come from created, updated and deleted, with URLs from oldRestBundleService or getUrl.
 */
package jetbrains.youtrack.rest.customfields.enumeration

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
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
import kotlinx.dnq.query.firstOrNull

import webr.framework.url.UrlUtil

@Path("/admin/customfield/bundle")
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Transactional
class OldRestEnumsBundleResource : Resource {
    @GET
    fun get(): List<EnumFieldBundleRef> {
        IsLoggedInSecurityConstraint.check()
        // Bundles the caller cannot read are left out of the list, so the result is empty when
        // none are readable.
        return XdEnumFieldsBundle.all().asSequence().filter {
            it.isAccessible(Operation.READ)
        }.map { EnumFieldBundleRef(it) }.toList()
    }

    @GET
    @Path("/{bundleName}")
    fun getBundleName(@PathParam("bundleName") bundleName: String): EnumFieldBundleBean {
        IsLoggedInSecurityConstraint.check()
        assertBundleIsReadAccessible(bundleName)
        return EnumFieldBundleBean(getBundle(bundleName, true))
    }

    @PUT
    @Consumes(MediaType.APPLICATION_XML)
    fun put(bundleBean: EnumFieldBundleBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundleName = bundleBean.name!!
        // The result is discarded; the call only checks that no bundle already has this name,
        // readable or not.
        getBundle(bundleName, false)
        val newBundle = XdEnumFieldsBundle.new {
            name = bundleName
        }
        // Values get their ordinal from their position in the request, so three values become
        // ordinals 0, 1 and 2; a missing value list creates an empty bundle.
        bundleBean.value?.forEachIndexed { index, fieldBean ->
            XdEnumField.new {
                name = fieldBean.value!!
                this.bundle = newBundle
                this.description = fieldBean.description
                // A value sent without a color index gets 0.
                colorIndex = fieldBean.colorIndex ?: 0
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
        val bundle = getUpdatableBundle(bundleName)
        // This runs after the bundle lookup, so an unknown or non-updatable bundle is reported
        // before a missing newName.
        isRequired("newName", newName)
        val oldName = bundle.name
        // Renaming to the current name skips the uniqueness check, which would otherwise find this
        // same bundle and fail.
        if (newName != oldName) {
            getBundle(newName!!, false)
            bundle.name = newName
        }
        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}")
    fun deleteBundleName(@PathParam("bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        return deleted(getUpdatableBundle(bundleName))
    }

    @GET
    @Path("/{bundleName}/{fieldValue}")
    fun getBundleNameFieldValue(@PathParam("bundleName") bundleName: String, @PathParam("fieldValue") fieldValue: String): EnumFieldBean {
        IsLoggedInSecurityConstraint.check()
        // No separate read check is needed here because getBundle with shouldExist true treats an
        // unreadable bundle as missing.
        val bundle = getBundle(bundleName, true)!!
        val field = getField(bundle, fieldValue, true)!!
        return EnumFieldBean(field)
    }

    @PUT
    @Path("/{bundleName}/{fieldValue}")
    @Consumes(MediaType.APPLICATION_XML, MediaType.TEXT_PLAIN)
    fun putBundleNameFieldValue(@PathParam("bundleName") bundleName: String,
                                @PathParam("fieldValue") fieldValue: String,
                                @QueryParam("description") description: String?,
                                @QueryParam("colorIndex") colorIndex: Int?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = getUpdatableBundle(bundleName)
        // Names only have to be unique within this bundle; unlike values created by put, this one
        // gets no ordinal.
        getField(bundle, fieldValue, false)
        return created(getUrl(XdEnumField.new {
            name = fieldValue
            this.bundle = bundle
            this.description = description
            this.colorIndex = colorIndex ?: 0
        }))
    }

    @POST
    @Path("/{bundleName}/{fieldValue}")
    fun postBundleNameFieldValue(@PathParam("bundleName") bundleName: String,
                                 @PathParam("fieldValue") fieldValue: String,
                                 @QueryParam("newValue") newValue: String?,
                                 @QueryParam("description") description: String?,
                                 @QueryParam("localizedName") localizedName: String?,
                                 @QueryParam("colorIndex") colorIndex: Int?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = getUpdatableBundle(bundleName)
        val field = getField(bundle, fieldValue, true)!!
        // An empty localized name is ignored like a null one; a non-empty one is accepted only if
        // the value can be localized.
        if (!localizedName.isNullOrEmpty()) {
            if (!field.canBeLocalized()) {
                throw BadRequestException("Field can't be localized")
            }
            field.localizedName = localizedName
        }
        // Only parameters that are present change the value, so a null description leaves the old
        // one, while an empty string replaces it.
        if (description != null) {
            field.description = description
        }
        if (colorIndex != null) {
            field.colorIndex = colorIndex
        }
        val oldValue = field.name
        // A rename happens only for a non-empty name that differs from the current one, and that
        // name must not be used by another value in the bundle.
        if (!newValue.isNullOrEmpty() && newValue != oldValue) {
            getField(bundle, newValue, false)
            field.name = newValue
        }
        return updated(getUrl(field), oldValue, newValue)
    }

    @DELETE
    @Path("/{bundleName}/{fieldValue}")
    fun deleteBundleNameFieldValue(@PathParam("bundleName") bundleName: String,
                                   @PathParam("fieldValue") fieldValue: String
    ): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // Deleting a value needs UPDATE access on its bundle, the same as deleting the whole
        // bundle.
        return deleted(getField(getUpdatableBundle(bundleName), fieldValue, true))
    }

    /**
     * A missing or unreadable bundle fails in getBundle; a readable one without UPDATE access gets
     * 403 Forbidden.
     */
    private fun getUpdatableBundle(bundleName: String): XdEnumFieldsBundle {
        val bundle = getBundle(bundleName, true)!!
        if (!bundle.isAccessible(Operation.UPDATE)) {
            throw WebApplicationException(Response.Status.FORBIDDEN)
        }
        return bundle
    }

    private fun getBundle(bundleName: String, shouldExist: Boolean): XdEnumFieldsBundle? {
        // The lookup is by exact name, and the first match is taken.
        val bundle = XdEnumFieldsBundle.filter {
            it.name.eq(bundleName)
        }.firstOrNull()
        // a bundle without read access is checked as missing, but still returned and still blocks its name
        assertExist("Enum bundle", if (shouldExist) bundle?.takeIf { it.isAccessible(Operation.READ) } else bundle, bundleName, shouldExist)
        return bundle
    }

    private fun getField(bundle: XdEnumFieldsBundle, fieldValue: String, shouldExist: Boolean): XdEnumField? {
        // Only the children of this bundle are searched, so the same value name can exist in other
        // bundles.
        val field: XdField? = bundle.children.filter {
            it.name.eq(fieldValue)
        }.firstOrNull()
        assertExist("Enum bundle value", field, fieldValue, shouldExist)
        return field as XdEnumField?
    }

    private fun getUrl(field: XdEnumField): UrlUtil.Url {
        // Builds admin/customfield/bundle/{bundle name}/{value name}, the same path the value
        // endpoints answer on.
        return UrlUtil.getRestPathUri("admin", "customfield", "bundle").addPathElements(field.bundle!!.name, field.name).addQueryParameters()
    }
}
