// Stand-in for the maker's MPS collections runtime: a lazy iterable wrapper for Java callers.
package jetbrains.mps.internal.collections.runtime

fun interface IVisitor<T> {
    fun visit(t: T)
}

fun interface ISelector<T, U> {
    fun select(t: T): U
}

fun interface IWhereFilter<T> {
    fun accept(t: T): Boolean
}

class Sequence<T>(private val source: Iterable<T>) : Iterable<T> by source {
    fun isNotEmpty() = iterator().hasNext()

    fun visitAll(visitor: IVisitor<in T>) = forEach { visitor.visit(it) }

    fun <U> select(selector: ISelector<in T, U>) = Sequence(source.asSequence().map { selector.select(it) }.asIterable())

    fun all(filter: IWhereFilter<in T>) = source.all { filter.accept(it) }

    fun skip(n: Int) = Sequence(source.asSequence().drop(n).asIterable())

    fun take(n: Int) = Sequence(source.asSequence().take(n).asIterable())

    companion object {
        @JvmStatic
        fun <T> fromIterable(source: Iterable<T>) = Sequence(source)

        @JvmStatic
        fun <T> singleton(element: T) = Sequence(listOf(element))
    }
}
