package jetbrains.youtrack.core.watchFolder

enum class RuleType {
    /** The tag is taken off an issue when the issue is resolved. */
    UNTAG_ON_RESOLVE
}
