// Stand-in for the maker's entity store: the session of the current transaction.
package jetbrains.exodus.database

fun interface TransientStoreSession {
    /** Checks and saves the changes made so far in the transaction. */
    fun flush()
}
