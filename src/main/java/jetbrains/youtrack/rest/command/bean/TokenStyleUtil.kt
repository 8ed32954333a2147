package jetbrains.youtrack.rest.command.bean

import jetbrains.youtrack.parser.base.SuggestItem

object TokenStyleUtil {
    /** The style class of the token the suggestion completes: field, value or keyword. */
    fun getStyle(item: SuggestItem): String? = item.styleClass
}
