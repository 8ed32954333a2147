// Plain stand-in for the product's query-language engine: the issues a parsed search query matches, and their
// order, by its "sort by" or, without one, most recently updated first.
package jetbrains.charisma.parser

import jetbrains.charisma.persistent.ParsedQuery
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter

class RequestBuilder(private val query: ParsedQuery) {
    private var me: XdUser? = null
    private var secure = false

    /** The user the word "me" stands for; the current user unless set. */
    fun me(user: XdUser) = apply { me = user }

    /** Keeps only the issues the current user may read. */
    fun secure() = apply { secure = true }

    /** The matching issues, never deleted ones or drafts. */
    fun issues(): XdQuery<XdIssue> {
        val user = me ?: xdLoggedInUser
        return XdIssue.filter { !it.deleted && !it.isDraft && (!secure || it.isAccessible(Operation.READ)) && query.matches(it, user) }
    }
}

object RequestBuilderFactory {
    fun newRequestBuilder(parseResult: IParseResult, context: Context) = RequestBuilder(parseResult as ParsedQuery)
}

val requestBuilderFactory = RequestBuilderFactory

object ParseResultUtil {
    /** Whether the text has a "sort by"; folders carry no sort of their own here. */
    fun hasExplicitSort(parseResult: IParseResult, folder: XdIssueFolder?, useFolderSort: Boolean) =
        (parseResult as ParsedQuery).sorts.isNotEmpty()

    fun sort(issues: XdQuery<XdIssue>, parseResult: IParseResult, context: Context): XdQuery<XdIssue> {
        val order = (parseResult as ParsedQuery).sorts.reduceOrNull { a, b -> a.thenComparing(b) } ?: compareByDescending { it.updated }
        return XdQueryImpl { issues.asSequence().sortedWith(order).map { it.entity } }
    }
}

val parseResultUtil = ParseResultUtil
