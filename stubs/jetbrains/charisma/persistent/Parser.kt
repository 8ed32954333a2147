// Plain stand-in for the product's query-language engine: reads search text into terms on issues (project, field
// values, #values, reporter, issue ids, free words, sort by), and gives the completions at a caret and the style
// of each token.
package jetbrains.charisma.persistent

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.service.recentSearchesContainer
import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.api.parser.IParseResult
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.parser.base.StyleRange
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.asSequence

object Parser {
    /** Remembers a non-empty query among the current user's recent searches. */
    fun parse(folders: Iterable<XdIssueFolder>?, query: String?, context: IContext): IParseResult {
        if (!query.isNullOrBlank()) recentSearchesContainer.remember(xdLoggedInUser, query)
        return ParsedQuery(query.orEmpty(), folders?.toList().orEmpty())
    }

    /** The options of the token at the caret that contain the text typed before it, those starting with it first; values braced. */
    fun suggest(folders: Iterable<XdIssueFolder>, query: String, context: IContext, caret: Int, limit: Int): Iterable<SuggestItem> {
        val parsed = ParsedQuery(query)
        val slot = parsed.slots.lastOrNull { caret in it.start..it.end } ?: parsed.fieldSlot(caret, caret)
        val typed = query.substring(slot.start, caret).removePrefix("{")
        return slot.options().distinctBy { it.lowercase() }.map { it to it.indexOf(typed, ignoreCase = true) }
            .filter { it.second >= 0 }.sortedBy { it.second > 0 }.take(limit).map { (option, at) ->
                val braced = slot.style == "value" && option.any { it.isWhitespace() || it in ",:#{}" }
                val text = if (braced) "{$option}" else option
                val matched = if (braced) at + 1 else at
                SuggestItem(text, slot.start, slot.end, matched, matched + typed.length, slot.start + text.length + slot.suffix.length,
                    suffix = slot.suffix, styleClass = if (option.lowercase() in keywords) "keyword" else slot.style)
            }
    }

    fun getStyleRanges(folders: Iterable<XdIssueFolder>, query: String, context: IContext): Iterable<StyleRange> =
        ParsedQuery(query).pieces.map { StyleRange(it.start, it.end - it.start, it.style, it.title) }
}

val parser = Parser

/** A span [start, end) of the text in a style: field, value, keyword, text or error (with a title). */
class Piece(val start: Int, val end: Int, val style: String, val title: String? = null)

/** Where completions go: the text [start, end) is replaced by an option, in the style, and the suffix. */
class Slot(val start: Int, val end: Int, val style: String, val suffix: String, val options: () -> List<String>)

/** A field a term names: its values, and whether an issue has a value (given the user bound to "me"). */
private class Field(val name: String, val values: () -> List<String>, val has: (XdIssue, String, XdUser) -> Boolean)

private const val SORT_BY = "sort by"
private val keywords = setOf("resolved", "unresolved", "me")
private val issueId = Regex("[A-Za-z]\\w*-\\d+")
private val unknownField = Regex("[^\\s:#,{}]+\\s*:")
private val colonAhead = Regex("\\s*:")

/** Search text read into terms that all hold for a matching issue, sort orders, styled pieces and completion slots. */
class ParsedQuery(private val text: String, folders: List<XdIssueFolder> = listOf()) : IParseResult {
    val pieces = ArrayList<Piece>()
    val slots = ArrayList<Slot>()
    val sorts = ArrayList<Comparator<XdIssue>>()
    private val terms = ArrayList<(XdIssue, XdUser) -> Boolean>()
    private val prototypes = XdProjectCustomField.all().asSequence().map { it.prototype }.distinct().toList()
    private val valueFields = prototypes.map { p ->
        Field(p.name, { valuesOf(p) }) { issue, v, me -> p.getValues(issue).any { same(it, v, me) } }
    }
    private val fields = listOf(
        Field("project", { XdProject.all().asSequence().filter { xdLoggedInUser.hasPermissionInProject(Permission.READ_ISSUE, it) }.map { it.shortName }.toList() }) { issue, v, _ ->
            issue.project.shortName.equals(v, true)
        },
        Field("reporter", { XdUser.all().asSequence().filter { !it.isGuest }.map { it.login }.toList() + "me" }) { issue, v, me ->
            same(issue.reporter, v, me)
        }
    ) + valueFields
    private val sortKeys: Map<String, Comparator<XdIssue>> = mapOf<String, Comparator<XdIssue>>(
        "created" to compareBy { it.created }, "updated" to compareBy { it.updated }, "summary" to compareBy { it.summary.lowercase() },
        "issue id" to compareBy({ it.project.shortName }, { it.numberInProject })
    ) + prototypes.associate { p -> p.name to Comparator { a, b -> compareValues(rank(p, a), rank(p, b)) } }
    /** Each folder's test of an issue: a project holds its issues, a tag those tagged, a saved search those it matches. */
    private val scope: List<(XdIssue, XdUser) -> Boolean> = folders.map { folder ->
        when (folder) {
            is XdIssueTag -> { issue, _ -> issue.entity in folder.issues.entityIterable }
            is XdSavedQuery -> ParsedQuery(folder.query.orEmpty()).let { saved -> { issue, me -> saved.matches(issue, me) } }
            else -> { issue, _ -> issue.project == folder }
        }
    }
    private var i = 0

    init {
        read()
    }

    fun matches(issue: XdIssue, me: XdUser) = (scope.isEmpty() || scope.any { it(issue, me) }) && terms.all { it(issue, me) }

    /** The field names as completions of the text [start, end). */
    fun fieldSlot(start: Int, end: Int) = Slot(start, end, "field", ": ") { fields.map { it.name } + SORT_BY }

    private fun read() {
        while (true) {
            skipSpaces()
            if (i == text.length) return
            val start = i
            val name = (fields.map { it.name } + SORT_BY).sortedByDescending { it.length }
                .firstOrNull { text.regionMatches(i, it, 0, it.length, true) && colonAhead.matchesAt(text, i + it.length) }
            when {
                text[i] == '#' -> hash(start)
                name == SORT_BY -> {
                    colon(start, "keyword")
                    sortBy()
                }
                name != null -> {
                    colon(start, "field")
                    fieldTerm(fields.first { it.name == name })
                }
                unknownField.matchesAt(text, i) -> {
                    colon(start, "error", "Unknown field")
                    values { listOf() }
                    term { _, _ -> false }
                }
                else -> word(start)
            }
        }
    }

    /** Marks the text from start through the next colon, and moves past it. */
    private fun colon(start: Int, style: String, title: String? = null) {
        i = text.indexOf(':', i) + 1
        pieces += Piece(start, i, style, title)
    }

    private fun fieldTerm(field: Field) {
        val values = values(field.values)
        if (values.isNotEmpty()) term { issue, me -> values.any { field.has(issue, it, me) } }
    }

    private fun hash(start: Int) {
        i++
        val v = value(start, { valueFields.flatMap { it.values() } + listOf("Resolved", "Unresolved") }, "value") ?: return
        when (v.lowercase()) {
            "resolved" -> term { issue, _ -> issue.resolved != null }
            "unresolved" -> term { issue, _ -> issue.resolved == null }
            else -> term { issue, me -> valueFields.any { it.has(issue, v, me) } }
        }
    }

    /** An issue id, or a free word that the summary, the description or a comment contains. */
    private fun word(start: Int) {
        while (i < text.length && !text[i].isWhitespace()) i++
        val w = text.substring(start, i)
        slots += fieldSlot(start, i)
        if (issueId.matches(w)) {
            pieces += Piece(start, i, "value")
            term { issue, _ -> issue.idReadable.equals(w, true) }
        } else {
            pieces += Piece(start, i, "text")
            term { issue, _ ->
                val comments = issue.comments.asSequence().filter { !it.deleted }.map { it.text.orEmpty() }
                (sequenceOf(issue.summary, issue.description.orEmpty()) + comments).any { it.contains(w, true) }
            }
        }
    }

    /** Values separated by commas. */
    private fun values(options: () -> List<String>): List<String> {
        val found = ArrayList<String>()
        do {
            if (text.startsWith(",", i)) i++
            skipSpaces()
            value(i, options, "value")?.let { found += it }
        } while (text.startsWith(",", i))
        return found
    }

    /** A value at i, braced or up to a space or comma, marked from `from` on; null when empty. */
    private fun value(from: Int, options: () -> List<String>, style: String): String? {
        val start = i
        val v: String
        if (text.startsWith("{", i)) {
            val close = text.indexOf('}', i)
            v = text.substring(i + 1, if (close < 0) text.length else close)
            i = if (close < 0) text.length else close + 1
        } else {
            while (i < text.length && !text[i].isWhitespace() && text[i] != ',') i++
            v = text.substring(start, i)
        }
        slots += Slot(start, i, style, " ", options)
        if (v.isEmpty()) return null
        val known = options().any { it.equals(v, true) }
        pieces += if (!known) Piece(from, i, "error", "Unknown value") else Piece(from, i, if (v.lowercase() in keywords) "keyword" else style)
        return v
    }

    /** Sort keys separated by commas, each with an optional asc or desc. */
    private fun sortBy() {
        do {
            if (text.startsWith(",", i)) i++
            skipSpaces()
            val start = i
            val names = { sortKeys.keys.toList() }
            val name = sortKeys.keys.sortedByDescending { it.length }.firstOrNull { wordAt(it) }
            if (name != null) {
                i += name.length
                slots += Slot(start, i, "field", " ", names)
                pieces += Piece(start, i, "field")
            }
            val key = name ?: value(start, names, "field")
            val order = sortKeys.entries.firstOrNull { it.key.equals(key, true) }?.value ?: continue
            skipSpaces()
            val direction = listOf("asc", "desc").firstOrNull { wordAt(it) }
            if (direction != null) {
                pieces += Piece(i, i + direction.length, "keyword")
                i += direction.length
            }
            sorts += if (direction == "desc") order.reversed() else order
        } while (text.startsWith(",", i))
    }

    private fun term(test: (XdIssue, XdUser) -> Boolean) {
        terms += test
    }

    private fun skipSpaces() {
        while (i < text.length && text[i].isWhitespace()) i++
    }

    /** Whether the text at i is the word, ignoring case, followed by no letter or digit. */
    private fun wordAt(word: String) =
        text.regionMatches(i, word, 0, word.length, true) && text.getOrNull(i + word.length)?.isLetterOrDigit() != true

    /** The names of the values of a prototype's project fields; "me" among users. */
    private fun valuesOf(prototype: XdCustomFieldPrototype) = prototype.instances.asSequence().flatMap { field ->
        when (val bundle = field.bundle) {
            is XdFieldBundle -> bundle.children.asSequence().map { it.name }
            is XdUsersBundle -> bundle.users.map { it.login } + "me"
            else -> emptySequence()
        }
    }.distinct().toList()

    /** The issue's first value of the prototype, by its place in its bundle or by login. */
    private fun rank(prototype: XdCustomFieldPrototype, issue: XdIssue): Comparable<*>? =
        prototype.getValues(issue).firstOrNull().let { (it as? XdField)?.ordinal ?: (it as? XdUser)?.login }

    private fun same(value: XdEntity?, v: String, me: XdUser) = when (value) {
        is XdField -> value.name.equals(v, true)
        is XdUser -> value.login.equals(v, true) || v.equals("me", true) && value == me
        else -> false
    }
}
