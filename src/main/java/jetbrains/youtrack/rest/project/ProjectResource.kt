/*
 * Serves REST endpoints under /project that list the projects the current user can work with and
 * return a filtered list of issues. getAll and getAllShort both get their projects from
 * getProjects, which selects them by the current user's READ_ISSUE or CREATE_ISSUE permission
 * according to the query flags. getAll then picks a short, JSON or full bean form from the verbose
 * flag and the Accept header. Every endpoint checks login first, and the issues endpoint also
 * rejects guests.
 */
package jetbrains.youtrack.rest.project

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.currentUser
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.query.asIterable
import jetbrains.youtrack.rest.issue.getFilteredIssues
import jetbrains.youtrack.rest.project.beans.IssueOldList
import jetbrains.youtrack.rest.project.beans.Project
import jetbrains.youtrack.rest.project.beans.ProjectJson
import jetbrains.youtrack.rest.project.beans.ProjectShort
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.security.IsNotGuestSecurityConstraint

import kotlinx.dnq.toXd

import mu.KLogging

import org.springframework.stereotype.Service

import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource

@Path("/project")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Service
@Transactional
class ProjectResource : Resource {
    @GET
    @Path("/all")
    fun getAll(
            @QueryParam("readOnly") readOnly: Boolean?,
            @QueryParam("updateOnly") updateOnly: Boolean?,
            @QueryParam("verbose") verbose: Boolean?,
            @Context req: HttpServletRequest?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        val projects: Iterable<XdProject> = getProjects(readOnly, updateOnly)
        var acceptedType: MediaType? = null

        try {
            // A null request leaves acceptedType null. An Accept value that MediaType cannot parse
            // is only logged at debug level, so the response falls back to Project beans when
            // verbose is true.
            acceptedType = req?.let { MediaType.valueOf(it.getHeader("Accept")) }
        } catch (ex: IllegalArgumentException) {
            logger.debug({
                "Failed to choose correct media type for /rest/project/all output. cause: " + ex.message
            })
        }

        // A null or false verbose gives ProjectShort. ProjectJson is used only when acceptedType
        // equals application/json exactly. For example, "application/json" gives ProjectJson,
        // while "application/xml" or a JSON type carrying parameters gives Project.
        return if (verbose != true) Response.ok(projects.map { ProjectShort(it) }.toTypedArray()).build() else {
            if (MediaType.APPLICATION_JSON_TYPE == acceptedType) Response.ok(projects.map { ProjectJson(it) }.toTypedArray()).build() else Response.ok(
                    projects.map { Project(it) }.toTypedArray()
            ).build()
        }
    }

    @GET
    @Path("/allShort")
    fun getAllShort(@QueryParam("readOnly") readOnly: Boolean?, @QueryParam("updateOnly") updateOnly: Boolean?): List<ProjectShort> {
        IsLoggedInSecurityConstraint.check()
        val projects: Iterable<XdProject> = getProjects(readOnly, updateOnly)
        return projects.map { ProjectShort(it) }
    }

    @GET
    @Path("/issues")
    fun getIssues(
            @QueryParam("filter") filter: String?,
            @QueryParam("after") after: Int?,
            @QueryParam("max") max: Int?,
            @QueryParam("updatedAfter") updatedAfter: Long?
    ): IssueOldList {
        IsLoggedInSecurityConstraint.check()
        // Passing the login check is not enough here: guest users are refused too.
        IsNotGuestSecurityConstraint.check()
        val result = getFilteredIssues(null, filter, after, max, updatedAfter, false)
        return IssueOldList(result.asIterable())
    }

    private fun getProjects(readonly: Boolean?, updateOnly: Boolean?): Iterable<XdProject> {
        // readOnly wins when both flags are true. With neither flag set, the union of both
        // permission sets is used, so a project the user can both read and create in appears once.
        return if (readonly == true) {
            security.getProjects(
                    currentUser.get(), Permission.READ_ISSUE, false
            ).map { it.toXd<XdProject>() }
        } else if (updateOnly == true) {
            security.getProjects(
                    currentUser.get(),
                    Permission.CREATE_ISSUE, false
            ).map { it.toXd<XdProject>() }
        } else {
            val create = security.getProjects(currentUser.get(), Permission.CREATE_ISSUE, false)
            val read = security.getProjects(currentUser.get(), Permission.READ_ISSUE, false)
            (create union read).map { it.toXd<XdProject>() }
        }
    }

    /**
     * Supplies the logger used by getAll.
     */
    public companion object : KLogging()
}
