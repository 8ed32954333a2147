/*
 * A REST resource under /admin/customfield/field that lists, reads, creates, updates and deletes
 * custom field prototypes. Each endpoint first checks that the caller is logged in, and the three
 * mutating ones also require admin or create-project permission. Lookups by name go through
 * findExisted, which treats a prototype the caller cannot read as absent, while assertNotExisted
 * guards create and rename against name clashes. Create and update hand the raw query parameters
 * to the field type for its own defaults, then wait for permission cache recalculation before
 * replying with the URL from urlOf. Delete hands the work to a background user-action job and
 * replies 202 Accepted at once.
 */
package jetbrains.youtrack.rest.customfields

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriInfo

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.persistence.customfields.userActionJobContainer
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.rest.RestEntities
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.waitForPermissionCacheRecalculation
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint

import kotlinx.dnq.query.asSequence

import webr.framework.url.UrlUtil
import webr.framework.url.UrlUtil.Url

@Transactional
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Path("/admin/customfield/field")
class OldRestCustomFieldsPrototypesResource : Resource {

    @GET
    fun get(): List<CustomFieldPrototypeRef> {
        IsLoggedInSecurityConstraint.check()
        // Builds one lightweight reference per stored prototype and materialises them into a list.
        return XdCustomFieldPrototype.all().asSequence().map { CustomFieldPrototypeRef(it) }.toList()
    }

    @GET
    @Path("/{customFieldName}")
    fun getCustomFieldName(@PathParam("customFieldName") customFieldName: String): CustomFieldPrototypeBean {
        IsLoggedInSecurityConstraint.check()
        // An unknown name, or one the caller cannot READ, is reported through assertExist.
        val prototype: XdCustomFieldPrototype = findExisted(customFieldName)
        return CustomFieldPrototypeBean(prototype)
    }

    @PUT
    @Path("/{customFieldName}")
    @Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun putCustomFieldName(
            @PathParam("customFieldName") customFieldName: String,
            @QueryParam("type") type: String?,
            @QueryParam("isPrivate") isPrivate: Boolean,
            @QueryParam("visibleByDefault") visibleByDefault: Boolean,
            @QueryParam("autoAttached") autoAttached: Boolean,
            @QueryParam("typeName") typeName: String?,
            @Context uriInfo: UriInfo?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // Strips leading and trailing characters with code up to space, so " Priority " is stored
        // and clash-checked as "Priority".
        val name = customFieldName.trim { it <= ' ' }
        assertNotExisted(name)
        // The type parameter wins, and typeName is read only when type is null; with both absent
        // the request is rejected, and an unregistered name is rejected by typeOf.
        val cType = typeOf ((type ?: typeName) ?: throw BadRequestException("Either type or typeName is required"))
        val prototype: XdCustomFieldPrototype = cType.findOrCreatePrototype(name)
        // These are primitive Booleans, so a query parameter that is left out arrives as false.
        prototype.defaults.isPrivate = isPrivate
        prototype.setDefaultVisibility(visibleByDefault)
        prototype.setAutoAttached(autoAttached)
        if (uriInfo != null) {
            // All query parameters, including those already consumed above, are flattened to one
            // value per key so that the type can pick out its own defaults.
            cType.setDefaults(prototype, RestEntities.getSingleValuedMap(uriInfo.queryParameters))
        }
        waitForPermissionCacheRecalculation()
        return created(urlOf(name))
    }

    @POST
    @Path("/{customFieldName}")
    fun postCustomFieldName(
            @PathParam("customFieldName") customFieldName: String,
            @QueryParam("newName") newName: String?,
            @QueryParam("isPrivate") isPrivate: Boolean?,
            @QueryParam("visibleByDefault") visibleByDefault: Boolean?,
            @QueryParam("localizedName") localizedName: String?,
            @QueryParam("autoAttached") autoAttached: Boolean?,
            @Context uriInfo: UriInfo?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()

        // Only the new name is trimmed; customFieldName is looked up exactly as given.
        val trimmedNewName = newName?.trim { it <= ' ' }
        val prototype = findExisted(customFieldName)
        // An empty localizedName counts as absent; a non-empty one on a prototype that cannot be
        // localized fails before anything else has been changed.
        if (localizedName != null && !localizedName.isEmpty()) {
            if (!prototype.canBeLocalized()) {
                throw BadRequestException("Field can't be localized")
            }
            prototype.setLocalizedName(localizedName)
        }
        // A null parameter leaves the setting alone; isPrivate overwrites every existing instance
        // as well as the default for new ones.
        isPrivate?.let { value ->
            prototype.instances.asSequence().forEach {
                it.isPrivate = value
            }
            prototype.defaults.isPrivate = value
        }
        visibleByDefault?.let {
            prototype.setDefaultVisibility(it)
        }
        autoAttached?.let {
            prototype.setAutoAttached(it)
        }
        // The old name is captured before any rename so that updated() can report both names.
        val oldName = prototype.name
        // Example: field "Prio" with newName " Priority " trims to "Priority", which differs, is
        // checked for a clash and is applied; newName "Prio" is skipped.
        if (trimmedNewName != null && !trimmedNewName.isEmpty() && trimmedNewName != oldName) {
            assertNotExisted(trimmedNewName)
            prototype.name = trimmedNewName
        }

        if (uriInfo != null) {
            // Defaults come from the prototype's own stored type, not from a request parameter.
            prototype.type.setDefaults(prototype, RestEntities.getSingleValuedMap(uriInfo.queryParameters))
        }
        waitForPermissionCacheRecalculation()
        return updated(urlOf(prototype.name), oldName, trimmedNewName)
    }

    @DELETE
    @Path("/{customFieldName}")
    fun deleteCustomFieldName(@PathParam("customFieldName") customFieldName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        // Looks up the raw name directly; a missing prototype fails through assertExist.
        val field: XdCustomFieldPrototype? = XdCustomFieldPrototype.findPrototype(customFieldName)
        if (field == null) {
            assertExist("Custom field prototype", null, customFieldName, true)
        } else {
            // The job opens its own transaction, is labelled with the field name and is tied to
            // the field's entity; the 202 below does not wait for it.
            userActionJobContainer.getOrCreateJob(Runnable {
                transactional({
                    field.deleteField()
                })
            }, "Delete prototype ${field.name}", arrayOf(field.entity))
        }
        return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.ACCEPTED).build()
    }

    private fun findExisted(name: String): XdCustomFieldPrototype {
        val prototype: XdCustomFieldPrototype? = XdCustomFieldPrototype.findPrototype(name)
        // An unreadable prototype becomes null, so it is reported exactly like a missing one.
        val readablePrototype = if (prototype != null && prototype.isAccessible(Operation.READ)) prototype else null
        readablePrototype ?: assertExist("Custom field prototype", null, name, true)
        return readablePrototype!!
    }

    private fun assertNotExisted(name: String) {
        val prototype: XdCustomFieldPrototype? = XdCustomFieldPrototype.findPrototype(name)
        // assertExist is reached only when the name is already taken, and it is called with the
        // expectation flag false.
        prototype?.let { assertExist("Custom field prototype", prototype.entity, name, false) }
    }

    /**
     * Compares names exactly and case-sensitively, taking the first registered type that matches.
     */
    private fun typeOf(name: String): XdCustomFieldType<*> {
        // A name that no registered field type has is a bad request.
        return customFieldTypesManager.fieldTypes.firstOrNull { it.name == name } ?: throw BadRequestException("Unknown field type [$name]")
    }

    companion object {
        /**
         * Builds admin/customfield/field/<name>, which the create and update responses return.
         */
        fun urlOf(name: String): Url {
            return UrlUtil.getRestPathUri("admin", "customfield", "field").addPathElements(name).addQueryParameters()
        }
    }
}
