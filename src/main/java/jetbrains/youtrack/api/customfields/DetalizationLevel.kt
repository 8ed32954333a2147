package jetbrains.youtrack.api.customfields

/** How much of a value a rendering shows. */
enum class DetalizationLevel {
    /** The value's presentation in the API. */
    API,
    /** The raw value, such as a name or a login, not localized. */
    PRIMITIVE_NO_LOCALIZATION
}
