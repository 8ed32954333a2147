package jetbrains.youtrack.context

import jetbrains.youtrack.api.context.IContext

/** The context of parsing a query: nothing beyond the current user, whom the parser reads itself. */
class Context : IContext
