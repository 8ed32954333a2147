// Plain stand-in for the product's query-language engine: a search query within a folder, for a user.
package jetbrains.charisma.parser.filter

import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.parser
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdQuery

class FilterData(private val query: String?, private val folder: XdIssueFolder?, private val user: XdUser) {
    /** The matching issues; secure keeps those the current user may read; sorted by the query's or the implicit order. */
    fun getIssues(secure: Boolean, explicitSort: Boolean, implicitSort: Boolean): XdQuery<XdIssue> {
        val context = Context()
        val parsed = parser.parse(listOfNotNull(folder), query, context)
        val builder = requestBuilderFactory.newRequestBuilder(parsed, context).me(user)
        val issues = (if (secure) builder.secure() else builder).issues()
        return if (implicitSort || explicitSort && parseResultUtil.hasExplicitSort(parsed, folder, false)) parseResultUtil.sort(issues, parsed, context) else issues
    }

    companion object {
        fun create(query: String?, folder: XdIssueFolder?, user: XdUser) = FilterData(query, folder, user)
    }
}
