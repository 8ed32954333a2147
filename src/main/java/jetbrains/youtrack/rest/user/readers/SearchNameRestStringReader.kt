/*
 * Resolves a `searchName` parameter to a saved search inside a transaction. It checks the
 * logged-in user's profile list first, then other owners' searches visible to that user, and
 * throws a REST not-found error if neither matches.
 */
package jetbrains.youtrack.rest.user.readers

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.userProfileService
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.persistent.XdSavedQuery

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

import org.springframework.stereotype.Component

@Component
class SearchNameRestStringReader : TransformerStringReader<XdSavedQuery>("searchName") {

  override fun fromString(source: String): XdSavedQuery = transactional { findQuery(source) }

  private fun findQuery(name: String): XdSavedQuery {
    val own = userProfileService.getSearchRequest(xdLoggedInUser).savedQueries.asQuery(XdSavedQuery)
    // A match in the profile's list returns early, so another owner's visible search with the same
    // name is consulted only when that list has none.
    own.query(XdSavedQuery::name eq name).firstOrNull()?.let { return it }

    return XdSavedQuery.filter { (it.owner ne xdLoggedInUser) and (it.name eq name) }
        .asSequence().firstOrNull { it.isVisible(xdLoggedInUser) }
        ?: throw RESTNotFoundException("Saved search [$name] not found.")
  }
}
