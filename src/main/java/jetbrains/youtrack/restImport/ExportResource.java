/*
 * Serves read-only export of a project's issues and of all issue links over REST, as XML or JSON,
 * inside a transaction. Each call first checks for admin read access. Results are paged by
 * skipping "after" items and then taking a clamped "max".
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import jetbrains.charisma.links.IssueLinksUtilKt;
import jetbrains.charisma.links.persistent.LinkSourceTarget;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional;
import jetbrains.mps.webr.rpc.rest.runtime.Resource;
import jetbrains.mps.webr.rpc.rest.runtime.Transformer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.youtrack.core.persistent.issue.XdIssue;
import jetbrains.youtrack.core.persistent.issue.XdProject;
import jetbrains.youtrack.core.security.Permissions;
import jetbrains.youtrack.rest.security.HasAdminReadSecurityConstraint;

@Path("/export")
@Produces({"application/xml;charset=UTF-8", "application/json;charset=UTF-8"})
@Transactional
public class ExportResource implements Resource {
  public ExportResource() {
  }

  @GET
  @Path("/{project}/issues")
  public IssuesList get_ProjectIssues(@PathParam("project")
  @Transformer("projectById")
  XdProject project, @QueryParam("after")
  Integer after, @QueryParam("max")
  Integer max) {
    HasAdminReadSecurityConstraint.check();
    // Drafts and deleted issues are removed before paging, so "after" counts visible issues only.
    Iterable<Entity> result = ((Permissions) ServiceLocator.getBean("permissions")).excludeDraftsAndDeleted(AssociationSemantics.getToMany(project.getEntity(), "issues"));
    // When "after" is null, zero or negative, nothing is skipped.
    if (after != null && after > 0) {
      result = QueryOperations.skip(result, after);
    }
    // The page size defaults to 10 when "max" is missing and is raised to at least 1. It is then
    // capped by the application's maxExportItems. For example, with a cap of 100: null gives 10, 0
    // gives 1, and 500 gives 100.
    max = Math.min(max == null ? 10 : Math.max(1, max), ((Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null)));
    result = QueryOperations.take(result, max);
    return new IssuesList(result);
  }

  @GET
  @Path("/links")
  public LinksList get_Links(@QueryParam("after")
  Integer after, @QueryParam("max")
  Integer max) {
    HasAdminReadSecurityConstraint.check();
    // Links are collected from every issue, not from one project.
    Iterable<LinkSourceTarget> result = IssueLinksUtilKt.selectLinks(XdIssue.Companion.all());
    if (after != null && after > 0) {
      result = Sequence.fromIterable(result).skip(after);
    }
    return new LinksList(Sequence.fromIterable(result).take(getMaxElementsToExport(max)));
  }

  // Applies the same page-size rule as the project issues export: default 10, at least 1, at most
  // maxExportItems.
  private int getMaxElementsToExport(Integer max) {
    return Math.min(max == null ? 10 : Math.max(1, max), ((Integer) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxExportItems", Integer.class, null)));
  }
}
