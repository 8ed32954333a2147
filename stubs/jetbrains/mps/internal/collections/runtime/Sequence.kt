// Stand-in for the maker's MPS collections runtime: a lazy iterable wrapper for Java callers.
package jetbrains.mps.internal.collections.runtime

fun interface IVisitor<T> {
    fun visit(t: T)
}

class Sequence<T>(private val source: Iterable<T>) : Iterable<T> by source {
    fun isNotEmpty() = iterator().hasNext()

    fun visitAll(visitor: IVisitor<in T>) = forEach { visitor.visit(it) }

    companion object {
        @JvmStatic
        fun <T> fromIterable(source: Iterable<T>) = Sequence(source)
    }
}
