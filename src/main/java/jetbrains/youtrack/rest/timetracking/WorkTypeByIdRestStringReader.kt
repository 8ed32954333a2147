/*
 * Resolves a work item type from a REST string by looking it up by id inside a transaction, and
 * Spring registers it as a component under the reader key workTypeById.
 */
package jetbrains.youtrack.rest.timetracking

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import org.springframework.stereotype.Component

@Component
class WorkTypeByIdRestStringReader : TransformerStringReader<XdWorkItemType>("workTypeById") {

  override fun fromString(source: String): XdWorkItemType = transactional {
    // An id with no matching entity fails the request with a not-found error instead of yielding
    // null.
    tryFindById(XdWorkItemType, source)
      ?: throw RESTNotFoundException("Work item not found not found.")
  }
}
