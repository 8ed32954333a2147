package jetbrains.youtrack.api.application

/** Runs the workflow rules on changes, but for those of the threads it is told to ignore. */
interface RuleEngine {
    fun addIgnoreThread()

    fun removeIgnoreThread()
}
