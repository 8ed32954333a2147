package jetbrains.youtrack.rest.command.bean

import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.parser.base.SuggestItem

object TokenStyleUtil {
    /** The style class of the token the suggestion completes: field, value or keyword. */
    fun getStyle(item: SuggestItem): String? = item.styleClass

    /** The style class of a command token: keyword, field, value or error. */
    fun getStyle(cell: ICell): String? = cell.getUnderlineStyle()
}
