/*
 * Serves the query-assist endpoints under /search: completion suggestions for a search query at a
 * caret position, style ranges for underlining the query, and both together in one response. Each
 * public endpoint first requires a logged-in user. It then resolves the wfId values to issue
 * folders and passes the query and folders to private helpers, which call the shared parser with a
 * fresh Context. Missing query, caret and limit values get defaults before they reach the parser,
 * and the parser's suggestions are followed by the current user's recent-query suggestions.
 */
package jetbrains.youtrack.rest.search

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.recentSearchesContainer
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.persistent.IssueFolders
import jetbrains.youtrack.rest.security.IsLoggedInSecurityConstraint
import jetbrains.youtrack.restInternal.JaxbSuggest

import org.springframework.stereotype.Component

@Component
@Path("/search")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class SearchResource : Resource {
    @GET
    @Path("/suggest")
    @Produces("application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    fun getSuggest(@QueryParam("wfId") wfId: Set<String>, @QueryParam("query") query: String?, @QueryParam("caret") caret: Int?, @QueryParam("optionsLimit") optionsLimit: Int?): JaxbSuggest {
        // The login check runs before any folder lookup, so an anonymous request fails with
        // UnauthorizedException before any data is read.
        IsLoggedInSecurityConstraint.check()
        val folders = getFolders(wfId)
        return getSuggests(query, caret, optionsLimit, folders)
    }

    @GET
    @Path("/underline")
    @Produces("application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    fun getUnderline(@QueryParam("wfId") wfId: Set<String>, @QueryParam("query") query: String?): JaxbStyledUnderline {
        IsLoggedInSecurityConstraint.check()
        val folders = getFolders(wfId)
        return getUnderline(query, folders)
    }

    @GET
    @Path("/underlineAndSuggest")
    @Produces("application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    fun getUnderlineAndSuggest(@QueryParam("wfId") wfId: Set<String>, @QueryParam("query") query: String?, @QueryParam("caret") caret: Int?, @QueryParam("optionsLimit") optionsLimit: Int?): JaxbStyledUnderlineAndSuggest {
        IsLoggedInSecurityConstraint.check()
        val folders = getFolders(wfId)
        // Both parts use the same resolved folders and the raw query, and each helper turns a null
        // query into an empty string on its own.
        return JaxbStyledUnderlineAndSuggest(getUnderline(query, folders), getSuggests(query, caret, optionsLimit, folders))
    }

    private fun getSuggests(query: String?,
                            caret: Int?,
                            optionsLimit: Int?,
                            folder: Iterable<XdIssueFolder>): JaxbSuggest {
        val actualQuery = query ?: ""
        val actualCaret = normalizeCaret(caret, actualQuery)
        return JaxbSuggest(actualQuery, actualCaret, getSuggestsItems(actualQuery, actualCaret, optionsLimit, folder))
    }

    private fun normalizeCaret(caret: Int?, actual: String): Int {
        // A missing caret, or one outside 0..length, moves to the end of the query. For "state:
        // op" (length 9), a caret of 20 or -1 becomes 9, while a caret of 4 stays 4.
        return if (caret != null && caret >= 0 && caret <= actual.length) caret else actual.length
    }

    private fun getSuggestsItems(query: String?,
                                 caret: Int?,
                                 optionsLimit: Int?,
                                 folders: Iterable<XdIssueFolder>): Iterable<SuggestItem> {
        val actualQuery = query ?: ""
        val actualCaret = normalizeCaret(caret, actualQuery)
        // A missing limit, or one below 1, falls back to 15. The limit is passed only to
        // parser.suggest, so the recent-query items appended below are not counted against it.
        val actualLimit = if (optionsLimit != null && optionsLimit >= 1) optionsLimit else 15

        val recentSuggestionsItems = recentSearchesContainer
                .suggestRecentQueries(xdLoggedInUser, actualQuery, actualCaret)

        return parser.suggest(folders, actualQuery, Context(), actualCaret, actualLimit) + recentSuggestionsItems
    }

    private fun getUnderline(query: String?, folders: Iterable<XdIssueFolder>): JaxbStyledUnderline {
        val actualQuery = query ?: ""
        val ranges = parser.getStyleRanges(folders, actualQuery, Context())
        return JaxbStyledUnderline(actualQuery, ranges)
    }

    private fun getFolders(ids: Set<String>?): Iterable<XdIssueFolder> {
        // Ids with no matching folder are dropped instead of failing the request, and a null set
        // gives an empty list, so the parser may receive no folders at all.
        return ids?.mapNotNull { IssueFolders.findById(it) } ?: listOf()
    }
}
