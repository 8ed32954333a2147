package jetbrains.youtrack.core.security

/** What a user does with an entity, checked by the entity's isAccessible. */
enum class Operation {
    READ,
    UPDATE,
    DELETE,
    /** Deleting what another user made, or for good. */
    DELETE_NOT_OWN,
    VIEW_WATCHERS
}
