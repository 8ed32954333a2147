/*
 * Serves admin REST operations on projects: listing, reading, creating from path and query
 * parameters or from a request body, and deleting. Each operation first requires a logged-in
 * caller and then a permission check. Both create endpoints validate their input and pass it to
 * createProject. createProject rejects an existing id, resolves the lead, builds the project from
 * the default template, flushes and waits for the permission cache. It then returns a Created
 * response pointing at the new project.
 */
package jetbrains.youtrack.rest.project

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.defaultProjectTemplate
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.deleteProject
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.ensure
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.waitForPermissionCacheRecalculation
import jetbrains.youtrack.rest.project.beans.ProjectBean
import jetbrains.youtrack.rest.project.beans.ProjectRef
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.rest.user.assertHasPermission
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

@Path("/admin/project")
@Component
@Produces(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Transactional
class AdminProjectResource : Resource {
    @GET
    fun getAll(): List<ProjectRef> {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.READ_PROJECT)

        val user = loggedInUser
        val permissionsBypassed = xdLoggedInUser.hasPermission(Permission.ADMIN_READ_APP)
        val projects: Iterable<XdProject> = security.getProjects(user, Permission.READ_PROJECT, permissionsBypassed).asQuery(XdProject).asIterable()
        // Each project is returned as a reference that carries only its short name, not the full
        // bean.
        return projects.map { project ->
            ProjectRef(project.shortName)
        }
    }

    @Path("/{project}")
    @GET
    fun getProject(@PathParam("project") project: String): ProjectBean {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.READ_PROJECT)
        return ProjectBean(getProjectById(project))
    }

    @Path("/{projectId}")
    @PUT
    fun putProjectId(@PathParam("projectId") projectId: String,
                     @QueryParam("projectName") projectName: String,
                     @QueryParam("startingNumber") startingNumber: Int?,
                     @QueryParam("projectLeadLogin") projectLeadLogin: String,
                     @QueryParam("description") description: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.CREATE_PROJECT)

        // A project id containing a dash is rejected, so "MY-PRJ" fails while "MYPRJ" passes.
        ensure(projectId.indexOf("-") < 0, "Dash is not allowed in [projectId].")
        isRequired("projectName", projectName)
        isRequired("projectLeadLogin", projectLeadLogin)
        // Zero and negative values are rejected. A missing value passes as null, and createProject
        // then leaves the builder's starting number unset.
        ensure(startingNumber == null || startingNumber > 0, "Next issue number should be a positive integer.")

        return createProject(projectId, projectName, projectLeadLogin, description, startingNumber)
    }

    @PUT
    @Consumes(MediaType.APPLICATION_XML + ";charset=UTF-8", MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun put(project: ProjectBean): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.CREATE_PROJECT)

        val projectName = project.name
        isRequired("name", projectName)
        val projectId = project.id
        isRequired("id", projectId)
        // This applies the same dash rule as the query-parameter endpoint, but here it is reported
        // against the body field "id".
        ensure(projectId!!.indexOf("-") < 0, "Dash is not allowed in [id].")

        val projectLeadLogin = project.lead
        isRequired("lead", projectLeadLogin)
        val startingNumberParam = project.startingNumber
        // Unlike the query-parameter endpoint, a body without startingNumber defaults to 1, which
        // createProject passes to the builder as 0.
        var startingNumber = 1
        if (startingNumberParam != null) {
            startingNumber = startingNumberParam.toInt()
            ensure(startingNumber > 0, "Next issue number should be a positive integer.")
        }

        return createProject(
            projectId, projectName!!, projectLeadLogin!!,
            project.description, startingNumber
        )
    }

    @DELETE
    @Path("/{project}")
    fun deleteProject(@PathParam("project") project: String): Response {
        IsLoggedInSecurityConstraint.check()
        // The project is resolved before the permission check because DELETE_PROJECT is checked
        // against this specific project.
        val p: XdProject = getProjectById(project)
        assertHasPermission(Permission.DELETE_PROJECT, p)

        p.deleteProject()
        // Deletion waits for the permission cache, as creation does, before answering 200 OK.
        jetbrains.youtrack.rest.waitForPermissionCacheRecalculation()
        return Response.ok().build()
    }

    private fun createProject(projectId: String,
                              projectName: String,
                              projectLeadLogin: String,
                              description: String?,
                              startingNumber: Int?): Response {
        // The duplicate check runs before anything is built, so an existing id stops the request
        // without creating a project.
        checkProjectDoesntExist(projectId)
        val projectLead: XdUser = resolveUser(projectLeadLogin)
        assertExist("User", projectLead, projectLeadLogin, true)

        defaultProjectTemplate
            .projectBuilder
            .withName(projectName)
            .withShortName(projectId)
            .withLeader(projectLead)
            .withDescription(description)
            .also {
                // The builder receives one less than the requested number, so a requested 10 is
                // passed as 9 and a requested 1 as 0.
                if (startingNumber != null) {
                    it.withStartingNumber((startingNumber - 1).toLong())
                }
            }
            .buildProject()

        // The new project is flushed first and the permission cache awaited second, and both steps
        // finish before the Created response is built from the project id.
        flush()
        waitForPermissionCacheRecalculation()

        return created(getProjectUrl(projectId))
    }

    /**
     * A login that matches no user falls back in one of two ways: "root" maps to the security root
     * user, and any other login maps to the currently logged-in user.
     */
    private fun resolveUser(login: String): XdUser {
        return XdUser.findUser(login) ?:
                if (login == "root") {
                    security.root.toXd<XdUser>()
                } else {
                    xdLoggedInUser
                }
    }
}
