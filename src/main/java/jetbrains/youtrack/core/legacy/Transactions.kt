package jetbrains.youtrack.core.legacy

import jetbrains.exodus.entitystore.MemoryStore

/** Checks and writes the pending changes of the current transaction, which stays open. */
fun flush() = MemoryStore.flush()

/** Undoes the changes of the current transaction that are not flushed. */
fun revert() = MemoryStore.revert()

/** Runs the block in a transaction, joining the current one if any. */
fun <T> transactional(block: () -> T): T = MemoryStore.transactional(block)
