/*
 * A read-only REST resource under /admin/customfield/type that lists custom field types and
 * returns one by name, both after a login check. The list draws on fieldTypes and keeps only
 * available types, while the single lookup searches the manager's types collection. urlOf builds
 * the matching REST path for a type name.
 */
package jetbrains.youtrack.rest.customfields

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint

import webr.framework.url.UrlUtil
import webr.framework.url.UrlUtil.Url

@Transactional
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Path("/admin/customfield/type")
class OldRestCustomTypesResource : Resource {

    @GET
    fun get(): List<CustomFieldTypeRef> {
        IsLoggedInSecurityConstraint.check()
        // Types whose isAvailable is false are left out of the list.
        return customFieldTypesManager.fieldTypes.asSequence()
                .filter { it.isAvailable }
                .map { CustomFieldTypeRef(it) }
                .toList()
    }

    @GET
    @Path("/{typeName}")
    fun getTypeName(@PathParam("typeName") typeName: String): CustomFieldTypeBean {
        IsLoggedInSecurityConstraint.check()
        // Matches the name exactly against types, not fieldTypes, and yields null when nothing
        // matches.
        val type = customFieldTypesManager.types.find { it.name == typeName }
        // A null result is reported through assertExist with the requested name.
        assertExist("Custom field type", type, typeName, true)
        return CustomFieldTypeBean(type!!)
    }

    companion object {

        fun urlOf(name: String): Url {
            // Builds admin/customfield/type/<name> for a type.
            return UrlUtil.getRestPathUri("admin", "customfield", "type").addPathElements(name).addQueryParameters()
        }
    }
}
