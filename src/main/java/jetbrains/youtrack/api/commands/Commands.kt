package jetbrains.youtrack.api.commands

/** The parse of a command line: its tokens and the commands that parsed without error. */
interface ICommandList {
    val cells: Iterable<ICell>
    val validCommands: Iterable<ICommand>
}

/** One command of a command line, such as setting a field's value. */
interface ICommand {
    val text: String
    val isError: Boolean
    /** Removes a value from a field with several. */
    val isDelete: Boolean
    val commandExecutor: ICommandExecutor?
    val quickFixes: Iterable<CommandQuickFix>
}

/** What a command does to an issue, and how that is said. */
interface ICommandExecutor {
    val presentation: String?
}

/** A suggested fix of a command that failed to parse. */
class CommandQuickFix
