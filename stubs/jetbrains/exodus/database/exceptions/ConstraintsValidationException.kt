// Stand-in for the maker's entity store: the failure of a constraint check on flush.
package jetbrains.exodus.database.exceptions

open class ConstraintsValidationException(message: String) : RuntimeException(message)
