/*
 * Serves the admin REST endpoints under /admin/issueLinkType for listing, reading, counting,
 * creating, updating and deleting issue link types, returning IssueLinkPrototype views as XML or
 * JSON. Each endpoint first runs a security check and does its work in the receiver block of that
 * check, so the body runs only after the check returns. Reads need only a logged-in user, the
 * usage count needs admin read rights, and changes need admin write rights. Lookups by name go
 * through two private helpers that reject a missing type or a name already in use.
 */
package jetbrains.youtrack.rest.link

import javax.ws.rs.core.Response

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.security.HasAdminReadSecurityConstraint
import jetbrains.youtrack.rest.security.HasAdminWriteSecurityConstraint
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint

import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

import webr.framework.url.UrlUtil

@Component
@javax.ws.rs.Path("/admin/issueLinkType")
@javax.ws.rs.Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
class AdminIssueLinkTypeResource : jetbrains.mps.webr.rpc.rest.runtime.Resource {

    @javax.ws.rs.GET
    fun get(): List<IssueLinkPrototype> =
            IsLoggedInSecurityConstraint.check().run {
        // Sorting by name before mapping gives clients a stable alphabetical list.
        XdIssueLinkPrototype.all().sortedBy(XdIssueLinkPrototype::name).toList()
                .map { IssueLinkPrototype(it) }
    }

    @javax.ws.rs.GET
    @javax.ws.rs.Path("/{name}")
    fun getByName(@javax.ws.rs.PathParam("name") name: String): IssueLinkPrototype =
            IsLoggedInSecurityConstraint.check().run {
                IssueLinkPrototype(getIssueLinkPrototype(name))
            }

    @javax.ws.rs.GET
    @javax.ws.rs.Path("/{name}/count")
    fun getCount(@javax.ws.rs.PathParam("name") name: String): Count =
            HasAdminReadSecurityConstraint.check()
                    .run { Count(getIssueLinkPrototype(name).usagesCount) }

    @javax.ws.rs.PUT
    @javax.ws.rs.Path("/{name}")
    fun createLinkType(@javax.ws.rs.PathParam("name") name: String,
                       @javax.ws.rs.QueryParam("outwardName") outwardName: String,
                       @javax.ws.rs.QueryParam("inwardName") inwardName: String?,
                       @javax.ws.rs.QueryParam("directed") directed: Boolean?,
                       @javax.ws.rs.QueryParam("aggregation") aggregation: Boolean?): Response =
            HasAdminWriteSecurityConstraint.check().run {
                // A name already in use is rejected before any validation or creation.
                checkLinkDoesntExist(name)
                isRequired("outwardName", outwardName)

                // Only a directed type needs an inward name. With directed false or absent, the
                // inward name may be null and is stored as is, and an absent flag is saved as
                // false because null == true is false.
                when (directed) {
                    true -> isRequired("inwardName", inwardName)
                    else -> {}
                }

                XdIssueLinkPrototype.new {
                    this.name = name
                    sourceToTarget = outwardName
                    targetToSource = inwardName
                    this.directed = directed == true
                    this.aggregation = aggregation == true
                }.run { created(getLinkPrototypeUrl(name)) }
            }

    /**
     * Builds the REST location of a type from its name, which is sent back in the created and
     * updated responses.
     */
    private fun getLinkPrototypeUrl(name: String) =
            UrlUtil.getRestPathUri("admin", "issueLinkType").addPathElements(name)

    @javax.ws.rs.POST
    @javax.ws.rs.Path("/{name}")
    fun updateLinkType(@javax.ws.rs.PathParam("name") name: String,
                       @javax.ws.rs.QueryParam("newName") newName: String?,
                       @javax.ws.rs.QueryParam("outwardName") outwardName: String?,
                       @javax.ws.rs.QueryParam("inwardName") inwardName: String?,
                       @javax.ws.rs.QueryParam("directed") directed: Boolean?,
                       @javax.ws.rs.QueryParam("aggregation") aggregation: Boolean?): Response =
            HasAdminWriteSecurityConstraint.check().run {

                val issueLinkPrototype = getIssueLinkPrototype(name)

                // Each field changes only when its parameter is given. Empty outward or inward
                // names count as absent, so this endpoint cannot clear them.
                when {
                    directed != null -> issueLinkPrototype.directed = directed
                }
                when {
                    aggregation != null -> issueLinkPrototype.aggregation = aggregation
                }
                when {
                    !outwardName.isNullOrEmpty() -> issueLinkPrototype.sourceToTarget = outwardName
                }
                when {
                    !inwardName.isNullOrEmpty() -> issueLinkPrototype.targetToSource = inwardName
                }

                // This is read after the field edits but before any rename, so it keeps the name
                // the request addressed.
                val oldName = issueLinkPrototype.name

                when {
                    // Renaming to the current name skips the duplicate check, so newName=Depends
                    // on Depends succeeds. A different name that is already taken fails here,
                    // after the other fields have already been set.
                    !newName.isNullOrEmpty() && newName != oldName -> {
                        checkLinkDoesntExist(newName)
                        issueLinkPrototype.name = newName
                    }
                }

                // The URL uses the name after any rename.
                updated(getLinkPrototypeUrl(issueLinkPrototype.name), oldName, newName)
            }

    @javax.ws.rs.DELETE
    @javax.ws.rs.Path("/{name}")
    fun delete(@javax.ws.rs.PathParam("name") name: String): Response =
            HasAdminWriteSecurityConstraint.check()
                    .run { deleted(getIssueLinkPrototype(name)) }

    /**
     * The non-null assertion relies on assertExist, called with true, rejecting a type that was
     * not found.
     */
    private fun getIssueLinkPrototype(linkName: String): XdIssueLinkPrototype {
        val issueLinkPrototype = XdIssueLinkPrototype.Companion.find(linkName)
        assertExist("Issue link type", issueLinkPrototype, linkName, true)
        return issueLinkPrototype!!
    }

    /**
     * This is the same lookup with false, used to refuse creating or renaming onto a name that is
     * already taken.
     */
    private fun checkLinkDoesntExist(linkName: String) {
        val issueLinkPrototype = XdIssueLinkPrototype.Companion.find(linkName)
        assertExist("Issue link type", issueLinkPrototype, linkName, false)
    }
}
