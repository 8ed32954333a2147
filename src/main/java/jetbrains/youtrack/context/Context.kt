package jetbrains.youtrack.context

import jetbrains.youtrack.api.context.IContext
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject

/** The context of parsing a query or a command: the selected issues, or projects, it applies to. */
class Context : IContext {
    var selectedIssues: Iterable<XdIssue> = emptyList()
    var selectedProjects: Iterable<XdProject> = emptyList()
}
