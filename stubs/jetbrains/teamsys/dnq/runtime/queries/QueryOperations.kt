// Stand-in for the maker's entity layer runtime: counting and paging of entity iterables, lazily.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity

object QueryOperations {
    /** The count, which an estimate may serve; here exact. */
    @JvmStatic
    fun roughCount(entities: Iterable<Entity>) = count(entities)

    @JvmStatic
    fun count(entities: Iterable<Entity>) = entities.count()

    @JvmStatic
    fun skip(entities: Iterable<Entity>, n: Int): Iterable<Entity> = entities.asSequence().drop(n).asIterable()

    @JvmStatic
    fun take(entities: Iterable<Entity>, n: Int): Iterable<Entity> = entities.asSequence().take(n).asIterable()
}
