/*
 * Registers the transformer named workItemById, which turns the workItem path segment into an
 * XdIssueWorkItem before the handler runs.
 */
package jetbrains.youtrack.rest.timetracking

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

import org.springframework.stereotype.Component

@Component
class WorkItemByIdRestStringReader : TransformerStringReader<XdIssueWorkItem>("workItemById") {
  override fun fromString(source: String): XdIssueWorkItem {
    // The lookup runs in its own transactional block. An unknown id becomes a not-found error.
    // Whether the item belongs to the path's issue is checked by the handlers, not here.
    return transactional {
      tryFindById(XdIssueWorkItem, source) ?: throw RESTNotFoundException("Work item not found not found.")
    }
  }
}
