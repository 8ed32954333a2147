package jetbrains.charisma.rest

/** Marks a resource whose unauthorized calls would go to the login page in a browser. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RedirectUnauthorized
