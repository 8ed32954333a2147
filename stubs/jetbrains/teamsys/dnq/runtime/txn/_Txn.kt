// Stand-in for the maker's entity layer runtime: store transactions for Java callers.
package jetbrains.teamsys.dnq.runtime.txn

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes

@Suppress("ClassName")
object _Txn {
    /** Runs the body in a store transaction, joining the current one if any. */
    @JvmStatic
    fun run(body: _FunctionTypes._void_P0_E0) = MemoryStore.transactional { body() }
}
