/*
 * Holds shared pieces for the time tracking REST resources: the JSON and XML media types with
 * UTF-8 charset, a work item's legacy REST URL, and two guard functions. The guards throw REST
 * exceptions that end the request.
 */
package jetbrains.youtrack.rest.timetracking

import java.net.URI

import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import webr.framework.url.UrlUtil

const val JSON = "application/json;charset=UTF-8"

const val XML = "application/xml;charset=UTF-8"

/**
 * The URL takes the form issue/readable id/timetracking/workitem/entity id string, which matches
 * the single-item routes of IssueWorkItemResource.
 */
val XdIssueWorkItem.oldRestURL: URI
  get() =
    UrlUtil.getRestPathUri("issue", issue.idReadable, "timetracking", "workitem")
            .addPathElements(entity.toIdString())
            .addQueryParameters()
            .toURI()

fun XdProject.assertTimeTrackingEnabled() {
  // Disabled time tracking is reported as a bad request, not as forbidden.
  if (!timeTrackingSettings.enabled) throw BadRequestException("Time tracking for project $name is disabled.")
}

fun XdIssueWorkItem.assertUpdatable() {
  // Both the update and the delete handlers rely on this UPDATE check.
  if (!isAccessible(Operation.UPDATE)) throw ForbiddenException("You do not have permission to edit work item.")
}
