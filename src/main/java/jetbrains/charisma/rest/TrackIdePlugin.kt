package jetbrains.charisma.rest

/** Marks a resource called by IDE plugins. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class TrackIdePlugin
