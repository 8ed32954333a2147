package jetbrains.youtrack.parser.base

/**
 * One completion option: prefix + option + suffix replaces the text [completionStart, completionEnd), after which
 * the caret goes to caretPosition; [matchingStart, matchingEnd) is the part of the option that matched.
 */
open class SuggestItem(
    val option: String? = null,
    val completionStart: Int = 0,
    val completionEnd: Int = 0,
    val matchingStart: Int = 0,
    val matchingEnd: Int = 0,
    val caretPosition: Int = 0,
    val prefix: String? = null,
    val suffix: String? = null,
    val description: String? = null,
    /** The style of the token the option completes: field, value or keyword. */
    val styleClass: String? = null,
    val isComplete: Boolean = false,
    val isHtmlDescription: Boolean = false
)
