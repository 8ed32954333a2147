package jetbrains.youtrack.api.context

/** The context a query or a command is parsed in. */
interface IContext
