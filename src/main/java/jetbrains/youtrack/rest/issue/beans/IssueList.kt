/*
 * Defines the JAXB beans for issue search responses. IssueList is a flat list of issues under an
 * issues root. SearchResultList serves a search run with several filters: it wraps one
 * searchResult per filter under a searchResults root. Both list types turn persistent issues into
 * Issue beans, passing wikifyDescription and shouldInclude through and false as the third
 * argument; they differ only in taking a plain Iterable or a query.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.core.persistent.issue.XdIssue

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable

/**
 * JAXB uses the no-argument constructor when it reads XML; the secondary constructors fill the
 * bean for writing.
 */
@XmlRootElement(name = "issues")
@XmlType(name = "IssueList")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueList() {
    @XmlElement(name = "issue")
    var issue: List<Issue> = emptyList()

    /**
     * Maps the issues eagerly and keeps their iteration order; an empty iterable gives a root with
     * no issue elements.
     */
    constructor(issues: Iterable<XdIssue>, wikifyDescription: Boolean, shouldInclude: (String) -> Boolean) : this() {
        issue = issues.map { Issue(it, wikifyDescription, false, shouldInclude) }
    }
}

/**
 * One query of a search with several, and its issues.
 */
@XmlRootElement(name = "searchResult")
@XmlType(name = "SearchResult")
@XmlAccessorType(XmlAccessType.FIELD)
class SearchResult() {
    /**
     * Left null by the no-argument constructor, and JAXB then omits the filter attribute.
     */
    @XmlAttribute(name = "filter")
    var filter: String? = null

    @XmlElement(name = "issue")
    var issue: List<Issue> = emptyList()

    constructor(filter: String, issues: XdQuery<XdIssue>, wikifyDescription: Boolean, shouldInclude: (String) -> Boolean) : this() {
        this.filter = filter
        // asIterable runs the query, and the mapped list keeps the order in which the query yields
        // issues.
        issue = issues.asIterable().map { Issue(it, wikifyDescription, false, shouldInclude) }
    }
}

@XmlRootElement(name = "searchResults")
@XmlType(name = "SearchResultList")
@XmlAccessorType(XmlAccessType.FIELD)
class SearchResultList() {
    @XmlElement(name = "searchResult")
    var searchResult: List<SearchResult> = emptyList()

    /**
     * Stores the given list itself, so the results keep the order the caller built them in.
     */
    constructor(results: List<SearchResult>) : this() {
        searchResult = results
    }
}
