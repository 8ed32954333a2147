/*
 * Serves the REST routes for one issue's time tracking work items: list, read one, update, create
 * and delete. Each handler first calls assertTimeTrackingEnabled on the issue's project and then
 * checks permissions. Routes that name a single work item also confirm it belongs to the issue in
 * the path. The issue and work item path segments arrive already resolved by the transformers
 * named xdIssueById and workItemById. Request and response bodies use the WorkItem type, and the
 * private getType resolves a requested work type by id or name and checks that it is attached to
 * the project.
 */
package jetbrains.youtrack.rest.timetracking

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.hasPermissionInProject
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.persistent.security.basicSecurityCache
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.security.HasPermissionSecurityConstraint
import jetbrains.youtrack.rest.timetracking.pojo.WorkItem
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.getWorkItems
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import org.springframework.stereotype.Component

/**
 * Every route is nested under one issue id, so each handler takes that issue as its first path
 * parameter.
 */
@Path("/issue/{issue}/timetracking/workitem")
@Component("old.timetracking.rest.IssueWorkItemResource")
@Produces(JSON, XML)
@Transactional
class IssueWorkItemResource : Resource {

  /**
   * Returns the work items of a specified issue that the current user can read.
   * @param issue Issue id
   * @return List of work item objects
   */
  @GET()
  fun get(@PathParam("issue") @Transformer("xdIssueById") issue: XdIssue): List<WorkItem> {
    val project = issue.project
    project.assertTimeTrackingEnabled()
    // The project-level READ_WORK_ITEM check rejects the whole request. Callers who pass it still
    // see only the items that pass the per-item READ check below.
    HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, project.entity)
    // The cache and the user are read once, before the sequence, so every filter call uses the
    // same pair.
    val securityCache = basicSecurityCache
    val user = xdLoggedInUser
    // The items are filtered before mapping. An issue with no readable items returns an empty
    // list, not an error.
    return issue.getWorkItems()
            .asSequence()
            .filter { securityCache.isAccessible(it, Operation.READ, user) }
            .map { WorkItem(it) }
            .toList()
  }

  /**
   * Returns work item of a specified issue.
   * @param issue Issue id
   * @param workItem Work item id
   * @return {Object} Work item object
   */
  @GET()
  @Path("/{workItem}")
  fun getWorkItem(@PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
                  @PathParam("workItem") @Transformer("workItemById") workItem: XdIssueWorkItem): WorkItem {
    issue.project.assertTimeTrackingEnabled()
    HasPermissionSecurityConstraint.check(Permission.READ_WORK_ITEM, issue.project.entity)
    // A valid work item id that belongs to another issue is reported as not found, just like an
    // unknown id.
    if (workItem.issue != issue) throw RESTNotFoundException("Work item not found.")
    // This item-level READ check runs after the project-level permission check has passed.
    if (!workItem.isAccessible(Operation.READ)) throw ForbiddenException("You do not have permission to read work item.")
    return WorkItem(workItem)
  }

  /**
   * Updates work item of a specified issue.
   * @param issue Issue id
   * @param workItem Work item id
   */
  @PUT
  @Path("/{workItem}")
  fun updateWorkItem(@PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
                     @PathParam("workItem") @Transformer("workItemById") workItem: XdIssueWorkItem,
                     newWorkItem: WorkItem): Response {
    // The only permission check on this route is the item-level UPDATE check in assertUpdatable.
    // No project-level READ_WORK_ITEM check is made.
    with(issue.project) {
      assertTimeTrackingEnabled()
      if (workItem.issue != issue) throw RESTNotFoundException("Work item not found.")
      with(workItem) {
        assertUpdatable()
        // Null fields in the body leave the stored values unchanged. A body holding only a
        // duration therefore changes only the duration.
        newWorkItem.date?.also { date = it }
        newWorkItem.duration?.also { duration = it }
        newWorkItem.description?.also { description = it }
        // The type is touched only when a worktype object is sent. A worktype with neither id nor
        // name makes getType return null, which clears the stored type.
        newWorkItem.worktype?.also { type = newWorkItem.getType(issue.project) }
      }
    }
    return Response.ok().build()
  }

  /**
   * Creates new work item for a specified issue.
   * @param issue Issue id
   */
  @POST
  fun newWorkItem(@PathParam("issue") @Transformer("xdIssueById") issue: XdIssue, workItem: WorkItem): Response {
    with(issue.project) {
      assertTimeTrackingEnabled()
    }
    // The author defaults to the logged-in user unless the body names someone else.
    var author: XdUser = xdLoggedInUser
    // Naming an author requires CREATE_NOT_OWN_WORK_ITEM. The login must match an existing user,
    // and a null login also fails with a bad request.
    workItem.author?.also {
      if (loggedInUser.hasPermissionInProject(Permission.CREATE_NOT_OWN_WORK_ITEM, issue.project.entity)) {
        author = it.login?.let { login -> XdUser.findUser(login) }
                    ?: throw BadRequestException("There is no user with login ${it.login}")
      } else throw ForbiddenException("You can't set work item author as you are not project admin.")
    } ?: if (!loggedInUser.hasPermissionInProject(Permission.CREATE_WORK_ITEM, issue.project.entity) &&
        !loggedInUser.hasPermissionInProject(Permission.CREATE_NOT_OWN_WORK_ITEM, issue.project.entity)) {
        // Without an explicit author, either CREATE_WORK_ITEM or CREATE_NOT_OWN_WORK_ITEM is
        // enough to create the item.
        throw ForbiddenException("You can't create work item as you have no permissions for that.")
      } else Unit
    // The date is checked only after the permission checks, so a caller without permission gets a
    // forbidden error even when the date is missing.
    val date = workItem.date
    if (date != null) {
      try {
        // the work item is created on behalf of its author
        principalManager.setTemporaryServerPrincipal(author.entity)
        val newWorkItem = XdIssueWorkItem.new(issue, author, date) {
          // A missing duration throws inside the initializer while the temporary principal is set.
          // The finally block still unsets it.
          duration = workItem.duration ?: throw BadRequestException("Work item duration is required")
          description = workItem.description
          type = workItem.getType(issue.project)
        }
        // The created response is built only after flush returns without throwing.
        flush()
        // This replies with status 201, and the Location header is the work item's oldRestURL.
        return Response.created(newWorkItem.oldRestURL).build()
      } finally {
        // The principal is unset on every exit from the try block, including when it throws.
        principalManager.unsetTemporaryServerPrincipal()
      }
    } else {
      // No principal change has happened on this path, so nothing needs undoing.
      throw BadRequestException("Work item date is required")
    }
  }

  /**
   * Deletes work item of a specified issue.
   * @param issue Issue id
   * @param workItem Work item id
   */
  @DELETE
  @Path("/{workItem}")
  fun deleteWorkItem(@PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
                     @PathParam("workItem") @Transformer("workItemById") workItem: XdIssueWorkItem): Response {
    with(issue.project) {
      assertTimeTrackingEnabled()
      if (workItem.issue != issue) throw RESTNotFoundException("Work item not found.")
      // Deletion is governed by the same item-level UPDATE permission as editing.
      workItem.assertUpdatable()
    }
    return deleted(workItem)
  }

  /**
   * An id takes precedence over a name, and an id that is present but unknown fails even if the
   * name would match. A null worktype returns null. For example, a name of Dev that matches a type
   * not attached to the project fails with "Worktype [Dev] is not attached to project."
   */
  private fun WorkItem.getType(project: XdProject): XdWorkItemType? {
    return this.worktype?.let {
      val type = when {
        this.worktype!!.id != null -> tryFindById(XdWorkItemType, this.worktype!!.id!!) ?: throw BadRequestException("Unknown worktype id")
        // The name lookup searches all work item types, not just the project's. If several share
        // the name, only the first match is checked against the project.
        this.worktype!!.name != null -> XdWorkItemType.filter { it.name eq this@getType.worktype!!.name!! }.firstOrNull()
                ?: throw BadRequestException("Unknown worktype name")
        else -> null
      }
      if (type != null && !project.timeTrackingSettings.workItemTypes.contains(type)) {
        throw BadRequestException("Worktype [${type.name}] is not attached to project.")
      }
      type
    }
  }
}
