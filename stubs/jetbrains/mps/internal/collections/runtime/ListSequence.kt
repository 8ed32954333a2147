// Stand-in for the maker's MPS collections runtime: a view of a java.util.List with the adders Java callers use.
package jetbrains.mps.internal.collections.runtime

class ListSequence<T>(private val list: MutableList<T>) : MutableList<T> by list {
    fun addElement(element: T): T = element.also { list.add(it) }

    fun addSequence(elements: Iterable<T>) = apply { list.addAll(elements) }

    override fun equals(other: Any?) = list == other
    override fun hashCode() = list.hashCode()
    override fun toString() = list.toString()

    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> fromList(list: MutableList<T>) = list as? ListSequence<T> ?: ListSequence(list)

        /** Appends the values to the list and returns it. */
        @JvmStatic
        fun <T> fromListWithValues(list: MutableList<T>, values: Iterable<T>) = list.apply { addAll(values) }
    }
}
