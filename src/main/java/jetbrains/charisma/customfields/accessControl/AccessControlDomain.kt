package jetbrains.charisma.customfields.accessControl

/** Who custom-field metadata is given to: workflows see every project's fields. */
enum class AccessControlDomain {
    WORKFLOW
}
