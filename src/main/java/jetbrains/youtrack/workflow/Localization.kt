/*
 * Looks up the workflow download messages by key through the localizer; workflowNotFound passes
 * the id as the message argument.
 */
package jetbrains.youtrack.workflow

import jetbrains.youtrack.api.l10n.localizer

/** The messages of the workflow download. */
object Localization {
    fun fileNameIsEmpty() = localizer.localizedMsg("workflow.fileNameIsEmpty")

    fun workflowNotFound(id: String) = localizer.localizedMsg("workflow.workflowNotFound", id)

    fun accessDeniedToWorkflow() = localizer.localizedMsg("workflow.accessDeniedToWorkflow")
}
