/*
 * Builds an issue's sprint field from the linked sprints that pass the READ access check, and
 * returns null when none pass, so the field can be left out.
 */
package jetbrains.youtrack.rest.event

import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.rest.issue.beans.IssueField
import jetbrains.youtrack.rest.issue.beans.SprintField
import jetbrains.youtrack.rest.issue.beans.SprintFieldValue

import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@Component("sprintFieldMarshaller")
class SprintFieldMarshaller {

  fun marshall(issue: XdIssue): IssueField? {

    val sprints = issue.sprints
        .asIterable()
        .filter { it.isAccessible(Operation.READ) }

    if (sprints.isEmpty()) return null

    // Each readable sprint becomes an id and name pair, in the order the query returns them.
    val entries = sprints.map { SprintFieldValue(it.sprintId, it.name) }

    return SprintField(entries)
  }
}
