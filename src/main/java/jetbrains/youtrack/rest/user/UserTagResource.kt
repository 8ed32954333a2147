package jetbrains.youtrack.rest.user

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.watchFolderService
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTAlreadyExistsException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.user.beans.Tag

import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

import webr.framework.url.UrlUtil

/**
 * Resource for interacting with the tags available for the currently authenticated user.
 */
@Component
@Path("/user/tag")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class UserTagResource : Resource {

    /**
     * Returns the tags found for the currently logged-in user.
     *
     * @return Tags that are available for the currently logged-in user.
     */
    @GET
    fun get(): List<Tag> {
        // The login check runs before the lookup, so an anonymous request never reaches the tag
        // search.
        IsLoggedInSecurityConstraint.check()
        return watchFolderService.findTags(xdLoggedInUser).asIterable().map { xd -> Tag(xd) }
    }

    /**
     * Returns the tag with the required name.
     *
     * @param tag The name of the required tag.
     * @return The requested [Tag].
     */
    @Path("/{tag}")
    @GET
    fun getTag(@PathParam("tag") @Transformer("tagName") tag : XdIssueTag): Tag {
        // The "tagName" transformer has already resolved the path name to a tag; this call only
        // enforces login.
        IsLoggedInSecurityConstraint.check()

        return Tag(tag)
    }

    /**
     * Creates a new tag with the specified settings.
     * In case the tag already exists, an already-exists error is raised.
     *
     * @param tagName           The name of the to be created tag.
     * @param visibleForGroup   The name of the group for which the tag should be visible.
     * @param updatableByGroup  The name of the group for which the tag is updatable.
     * @param untagOnResolve    Initial setting for whether issues should be untagged when they are resolved.
     * @return The created response pointing to the new tag.
     */
    @Path("/{tagName}")
    @PUT
    fun putTagName(@PathParam("tagName") tagName: String,
                   @QueryParam("visibleForGroup") visibleForGroup: String?,
                   @QueryParam("updatableByGroup") updatableByGroup: String?,
                   @QueryParam("untagOnResolve") untagOnResolve: Boolean?) : Response {
        IsLoggedInSecurityConstraint.check()
        // The permission check comes before the existence check, so a caller without permission
        // cannot learn whether a tag name is taken.
        assertHasPermission(Permission.CREATE_WATCH_FOLDER)

        // Rejects a name that already exists. Without this, findOrCreate could return an existing
        // tag and the lines below would overwrite its sharing.
        assertNotExist(tagName)

        val tag = XdIssueTag.findOrCreate(xdLoggedInUser, tagName)
        tag.shareWith(getShareGroup("visibleForGroup", visibleForGroup))
        tag.shareUpdateWith(getShareGroup("updatableByGroup", updatableByGroup))
        // On creation an absent untagOnResolve means false; in postTag an absent value leaves the
        // setting unchanged.
        tag.setWatched(xdLoggedInUser, RuleType.UNTAG_ON_RESOLVE, untagOnResolve ?: false)

        return created(getUrl(tagName))
    }

    /**
     * Updates an existing tag with, or assigns the provided permissions/configuration.
     *
     * @param tag               The name of the to be updated tag.
     * @param newName           The new name of the tag.
     * @param visibleForGroup   The name of the group for which the tag should be visible.
     * @param updatableByGroup  The name of the group for which the tag is updatable.
     * @param untagOnResolve    Whether the tag should automatically be removed from an issue when that is resolved.
     * @return The updated response pointing to the tag.
     */
    @Path("/{tag}")
    @POST
    fun postTag(@PathParam("tag") @Transformer("tagName") tag: XdIssueTag,
                @QueryParam("newName") newName: String?,
                @QueryParam("visibleForGroup") visibleForGroup: String?,
                @QueryParam("updatableByGroup") updatableByGroup: String?,
                @QueryParam("untagOnResolve") untagOnResolve: Boolean?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.UPDATE_WATCH_FOLDER)

        // Captured before any rename so updated() can report both the old and the new name.
        val oldName = tag.name
        if (newName != null) {
            // An empty name or the current name is ignored. The duplicate check runs only on a
            // real rename, so a tag is never rejected for clashing with itself.
            if (newName.isNotEmpty() && newName != oldName) {
                assertNotExist(newName)
                tag.name = newName
            }
        }

        // Each setting changes only when its parameter is present; omitted ones keep their stored
        // values.
        if (visibleForGroup != null) {
            tag.shareWith(getShareGroup("visibleForGroup", visibleForGroup))
        }

        if (updatableByGroup != null) {
            tag.shareUpdateWith(getShareGroup("updatableByGroup", updatableByGroup))
        }

        if (untagOnResolve != null) {
            // The rule is stored for the tag's owner, not the caller, which is the value the Tag
            // bean reads back.
            tag.setWatched(tag.owner, RuleType.UNTAG_ON_RESOLVE, untagOnResolve)
        }

        // Uses tag.name after any rename, so the URL points to the tag's current name.
        return updated(getUrl(tag.name), oldName, newName)
    }

    /**
     * Deletes the specified tag.
     *
     * @param tag The name of the previously created tag that should be deleted.
     * @return The deletion response.
     */
    @Path("/{tag}")
    @DELETE
    fun deleteTag(@PathParam("tag") @Transformer("tagName") tag: XdIssueTag) : Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.DELETE_WATCH_FOLDER)

        return deleted(tag)
    }

    /**
     * Any tag found under this name for the logged-in user raises an already-exists error.
     */
    private fun assertNotExist(tagName: String) {
        val existingVisibleFolder = XdIssueTag.find(xdLoggedInUser, tagName)
        if (existingVisibleFolder != null) throw RESTAlreadyExistsException("Tag", tagName)
    }

    /**
     * The name must not be null. For example, "urgent" gives a REST path ending in
     * user/tag/urgent.
     */
    private fun getUrl(name: String?) = UrlUtil.getRestPathUri("user", "tag").addPathElements(name!!).addQueryParameters()
}
