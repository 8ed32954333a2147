/*
 * Serves two read-only GET endpoints under /issue, each requiring a logged-in user and READ access
 * on the issue before doing any work. The changes endpoint wraps the issue in an IssueChangesVO.
 * The history endpoint walks the issue's events newest first. It rolls the issue back one event at
 * a time and snapshots it into Issue beans at group boundaries, then reverts every rollback edit
 * in a finally block.
 */
package jetbrains.youtrack.rest.event

import java.util.ArrayList
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.legacy.revert
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.persistent.getEventsReversed
import jetbrains.youtrack.event.rollback.rollback
import jetbrains.youtrack.eventSource.eventMergeProvider
import jetbrains.youtrack.rest.issue.beans.Issue
import jetbrains.youtrack.rest.issue.checkAccess
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import kotlinx.dnq.query.iterator
import org.springframework.stereotype.Component

@Component
@Path("/issue")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class IssueEventsResource : Resource {
    @Path("/{issue}/changes")
    @GET
    fun getIssueChanges(@Transformer("xdIssueById") @PathParam("issue") issue: XdIssue): IssueChangesVO {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        return IssueChangesVO(issue)
    }

    @GET
    @Path("/{issue}/history")
    fun issueHistory(@Transformer("xdIssueById") @PathParam("issue") issue: XdIssue,
                     @QueryParam("max") max: Int?,
                     @QueryParam("with") with: Set<String>): MutableList<Issue> {
        IsLoggedInSecurityConstraint.check()

        issue.checkAccess(Operation.READ)

        val result = ArrayList<Issue>()
        // Events by the same author that are no further apart than this gap form one group and
        // yield one snapshot.
        val idle = eventMergeProvider.mergeIdleTime
        try {
            // Walk events newest first, rolling the issue back and taking a snapshot
            // whenever the author changes or the idle gap between events is exceeded.
            var issueAfterEvent: XdIssue? = issue
            var previousAuthor: XdUser? = null
            // Starting at Long.MAX_VALUE makes the gap to the first event exceed the idle time, so
            // the first snapshot is the current state.
            var previousTimestamp = Long.MAX_VALUE
            for (event in issue.getEventsReversed()) {
                val author = event.author
                val timestamp = event.timestamp
                // Example: with idle 200 and the same author, events at 1000 then 900 differ by
                // 100, so 900 joins the group begun at 1000.
                if (author != previousAuthor || previousTimestamp - timestamp > idle) {
                    // Each snapshot is the state just after its group's newest event, stamped with
                    // that event's time and author.
                    issueAfterEvent?.updated = timestamp
                    issueAfterEvent?.updatedBy = author
                    issueAfterEvent?.run {
                        result += Issue(this, false, false, getShouldInclude(with))
                    }
                    // The limit is checked only after an add, so a max of 0 or below never matches
                    // and the full history is returned.
                    if (max != null && result.size == max) {
                        break
                    }
                }
                // Rolling back after the snapshot makes the next snapshot show the state before
                // this event; once this yields null, no further snapshots are added.
                issueAfterEvent = issueAfterEvent?.rollback(event)
                previousAuthor = author
                previousTimestamp = timestamp
            }
        } finally {
            // Undo the changes made by rolling the issue back
            revert()
        }
        return result
    }

    /**
     * Returns a case-insensitive membership test on the with set, so with={"Summary"} accepts
     * "summary"; an empty set accepts every property.
     */
    private fun getShouldInclude(with: Set<String>): (String) -> Boolean {
        if (with.isNotEmpty()) {
            val lowerCased = with.map { it.toLowerCase() }
            return { prop: String -> lowerCased.contains(prop.toLowerCase()) }
        }
        return { true }
    }
}
