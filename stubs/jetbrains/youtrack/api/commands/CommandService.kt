// Plain stand-in for the product's command language: reads a command against the fields of the projects it applies
// to (`<field> <value>`, the field left out where the value names one field, `tag <name>`, `untag <name>`,
// `remove <field> <value>`, `comment`), gives its token cells, completions and commands, and applies it to an issue
// as the current user.
package jetbrains.youtrack.api.commands

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.commands.recent.recentCommandsCache
import jetbrains.youtrack.context.Context
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList

object CommandService {
    /** The command against the fields of the selected issues' projects and of the selected projects. */
    fun parse(command: String?, context: Context): ICommandList = ParsedCommand(command.orEmpty(),
        (context.selectedIssues.map { it.project } + context.selectedProjects).distinct().flatMap { it.sortedFields.toList() }
            .groupBy { it.prototype.name }.map { (name, fields) -> Field(name, fields) })

    fun suggest(list: ICommandList, caret: Int, limit: Int): Iterable<SuggestItem> = (list as ParsedCommand).suggest(caret, limit)

    /** Applies the commands in order, then adds the comment, visible to the group if given; nothing applies if one fails. */
    fun execute(issue: XdIssue, command: String?, comment: String?, group: XdUserGroup?, disableNotifications: Boolean) {
        val parsed = parse(command, Context().apply { selectedIssues = listOf(issue) }) as ParsedCommand
        if (parsed.commands.isEmpty()) throw LocalizedLogicException("Command is empty")
        parsed.commands.firstOrNull { it.isError }?.let { throw LocalizedLogicException(it.presentation) }
        if (disableNotifications) silentApplyEventMarker.add()
        try {
            parsed.commands.forEach { it.apply!!(issue) }
            if (!comment.isNullOrEmpty()) XdIssueComment.new(comment, issue, xdLoggedInUser).apply { group?.let { permittedGroup.add(it) } }
        } finally {
            if (disableNotifications) silentApplyEventMarker.remove()
        }
        recentCommandsCache.remember(xdLoggedInUser, command!!.trim())
    }
}

val commandService = CommandService

private val styles = listOf("keyword", "field", "value", "error")
private const val KEYWORD = 0
private const val FIELD = 1
private const val VALUE = 2
private const val ERROR = 3

/** A token [start, end) of a command, of a type (keyword, field, value or error), underlined in the type's style. */
private class Cell(override val start: Int, override val end: Int, override val type: Int) : ICell {
    override fun getUnderlineStyle() = styles[type]
}

/** A command: what it does to an issue, and how that is said; an error command does nothing and says what is wrong. */
private class Command(override val text: String, override val presentation: String, override val isDelete: Boolean = false,
              val apply: ((XdIssue) -> Unit)? = null) : ICommand, ICommandExecutor {
    override val isError get() = apply == null
    override val commandExecutor get() = takeUnless { isError }
    override val quickFixes = emptyList<CommandQuickFix>()
}

/** The project fields of one name over the projects a command applies to. */
private class Field(val name: String, val projectFields: List<XdProjectCustomField>) {
    val values by lazy {
        projectFields.flatMap { field ->
            when (val bundle = field.bundle) {
                is XdFieldBundle -> bundle.children.asSequence().map { it.name }.toList()
                is XdUsersBundle -> bundle.users.map { it.login }.toList()
                else -> emptyList()
            }
        }.distinct()
    }
    val isMultiValue get() = projectFields.first().prototype.type.isMultiValue
}

/** Where completions go: the text [start, end) is replaced by one of the options, of the type. */
private class Slot(val start: Int, val end: Int, val type: Int, val options: () -> List<String>)

private class ParsedCommand(private val text: String, private val fields: List<Field>) : ICommandList {
    override val cells = ArrayList<ICell>()
    val commands = ArrayList<Command>()
    override val validCommands get() = commands.filter { !it.isError }
    private val slots = ArrayList<Slot>()
    private val keywords = listOf("tag", "untag", "remove", "comment")
    private val tagNames = { XdIssueTag.all().asSequence().filter { it.isVisible(xdLoggedInUser) }.map { it.name }.distinct().toList() }

    init {
        var pos = skipSpaces(0)
        while (pos < text.length) pos = skipSpaces(parseCommand(pos))
    }

    private fun parseCommand(start: Int): Int {
        val keyword = match(start, keywords)
        val afterKeyword = skipSpaces(start + (keyword?.length ?: 0))
        return when (keyword?.lowercase()) {
            "tag", "untag" -> {
                cells.add(Cell(start, start + keyword.length, KEYWORD))
                slots.add(Slot(afterKeyword, wordEnd(afterKeyword), VALUE, tagNames))
                val end = wordEnd(afterKeyword)
                val name = unbraced(afterKeyword, end)
                if (name.isEmpty()) return error(start, end, "Tag name is missing")
                cells.add(Cell(afterKeyword, end, VALUE))
                val untag = keyword.equals("untag", true)
                commands.add(Command(text.substring(start, end), (if (untag) "Remove tag " else "Add tag ") + name) { issue ->
                    if (untag) XdIssueTag.find(xdLoggedInUser, name)?.issues?.remove(issue) ?: throw LocalizedLogicException("No tag $name")
                    else XdIssueTag.findOrCreate(xdLoggedInUser, name).issues.add(issue)
                })
                end
            }
            "comment" -> {
                cells.add(Cell(start, start + keyword.length, KEYWORD))
                commands.add(Command(keyword, "Comment") {})
                start + keyword.length
            }
            "remove" -> {
                cells.add(Cell(start, start + keyword.length, KEYWORD))
                slots.add(Slot(afterKeyword, wordEnd(afterKeyword), FIELD) { fields.filter { it.isMultiValue }.map { it.name } })
                val field = fields.firstOrNull { it.name.equals(match(afterKeyword, fields.map { f -> f.name }), true) }
                    ?: return error(afterKeyword, wordEnd(afterKeyword), "Unknown field: ${unbraced(afterKeyword, wordEnd(afterKeyword))}")
                fieldValue(start, afterKeyword, field, true)
            }
            else -> {
                slots.add(Slot(start, wordEnd(start), FIELD) { fields.map { it.name } + keywords + fields.flatMap { it.values } })
                val field = fields.firstOrNull { it.name.equals(match(start, fields.map { f -> f.name }), true) }
                if (field != null) return fieldValue(start, start, field, false)
                val value = match(start, fields.flatMap { it.values }) ?: unbraced(start, wordEnd(start))
                val end = if (text.startsWith("{", start)) wordEnd(start) else start + value.length
                val owners = fields.filter { f -> f.values.any { it.equals(value, true) } }
                when (owners.size) {
                    1 -> valueCommand(start, start, end, owners[0], value, false)
                    0 -> error(start, end, "Unknown command: $value")
                    else -> error(start, end, "$value is a value of several fields: ${owners.joinToString { it.name }}")
                }
            }
        }
    }

    /** The field's name from nameStart, then one of its values. */
    private fun fieldValue(start: Int, nameStart: Int, field: Field, delete: Boolean): Int {
        cells.add(Cell(nameStart, nameStart + field.name.length, FIELD))
        val valueStart = skipSpaces(nameStart + field.name.length)
        slots.add(Slot(valueStart, wordEnd(valueStart), VALUE) { field.values })
        val value = match(valueStart, field.values) ?: unbraced(valueStart, wordEnd(valueStart))
        val end = if (text.startsWith("{", valueStart)) wordEnd(valueStart) else valueStart + value.length
        if (field.values.none { it.equals(value, true) }) return error(valueStart, end, "Unknown value for ${field.name}: $value")
        return valueCommand(start, valueStart, end, field, value, delete)
    }

    /** The value as the field's bundle spells it. */
    private fun valueCommand(start: Int, valueStart: Int, end: Int, field: Field, typed: String, delete: Boolean): Int {
        val value = field.values.first { it.equals(typed, true) }
        cells.add(Cell(valueStart, end, VALUE))
        commands.add(Command(text.substring(start, end), (if (delete) "Remove ${field.name} " else "${field.name}: ") + value, delete) { issue ->
            val pcf = field.projectFields.firstOrNull { it.project == issue.project }
                ?: throw LocalizedLogicException("${field.name} is not a field of ${issue.project.shortName}")
            if (!pcf.isAccessibleInIssue(Operation.UPDATE, issue)) throw LocalizedLogicException("You may not change ${field.name} of ${issue.idReadable}")
            val newValue = pcf.createValueFromString(value) ?: throw LocalizedLogicException("$value is not a value of ${field.name}")
            val values = pcf.prototype.getValues(issue)
            pcf.prototype.setValues(issue, when {
                delete -> values - newValue
                field.isMultiValue -> (values + newValue).distinct()
                else -> listOf(newValue)
            })
        })
        return end
    }

    private fun error(start: Int, end: Int, message: String): Int {
        val stop = maxOf(end, minOf(text.length, start + 1))
        cells.add(Cell(start, stop, ERROR))
        commands.add(Command(text.substring(start, stop), message))
        return stop
    }

    /** The longest candidate that the text has at pos, ignoring case, ending the text or followed by a space. */
    private fun match(pos: Int, candidates: List<String>) = candidates.filter {
        text.regionMatches(pos, it, 0, it.length, true) && (pos + it.length == text.length || text[pos + it.length].isWhitespace())
    }.maxByOrNull { it.length }

    /** The end of the word at pos: a braced one ends after its "}". */
    private fun wordEnd(pos: Int): Int = if (text.startsWith("{", pos)) text.indexOf('}', pos).let { if (it < 0) text.length else it + 1 }
        else (pos until text.length).firstOrNull { text[it].isWhitespace() } ?: text.length

    private fun unbraced(start: Int, end: Int) = text.substring(start, end).removePrefix("{").removeSuffix("}")

    private fun skipSpaces(pos: Int) = (pos until text.length).firstOrNull { !text[it].isWhitespace() } ?: text.length

    /** The options of the token at the caret that contain the text typed before it, those starting with it first. */
    fun suggest(caret: Int, limit: Int): List<SuggestItem> {
        val slot = slots.lastOrNull { caret in it.start..it.end } ?: Slot(caret, caret, FIELD) { fields.map { it.name } + keywords }
        val typed = text.substring(slot.start, caret.coerceIn(slot.start, text.length)).removePrefix("{")
        return slot.options().distinct().map { it to it.indexOf(typed, ignoreCase = true) }.filter { it.second >= 0 }
            .sortedBy { it.second > 0 }.take(limit).map { (option, at) ->
                val type = if (option in keywords) KEYWORD else if (slot.type == FIELD && fields.none { it.name == option }) VALUE else slot.type
                val braced = type == VALUE && option.any { it.isWhitespace() }
                val shown = if (braced) "{$option}" else option
                val matched = if (braced) at + 1 else at
                SuggestItem(shown, slot.start, slot.end, matched, matched + typed.length, slot.start + shown.length + 1, suffix = " ",
                    styleClass = styles[type])
            }
    }
}
