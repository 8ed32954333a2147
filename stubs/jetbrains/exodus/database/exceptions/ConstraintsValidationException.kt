// Stand-in for the maker's entity store: the failure of a constraint check on flush.
package jetbrains.exodus.database.exceptions

open class ConstraintsValidationException(message: String) : RuntimeException(message) {
    constructor(cause: UserConstraintValidationException) : this(cause.message.orEmpty()) {
        initCause(cause)
    }
}

/** A constraint of the application's own, broken by a change. */
class UserConstraintValidationException(message: String) : RuntimeException(message)
