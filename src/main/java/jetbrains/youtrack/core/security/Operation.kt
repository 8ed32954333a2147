package jetbrains.youtrack.core.security

/** What a user does with an entity, checked by the entity's isAccessible. */
enum class Operation {
    READ,
    UPDATE
}
