// Stand-in for the maker's MPS collections runtime: its backport of the linked list.
package jetbrains.mps.internal.collections.runtime.backports

class LinkedList<E> : java.util.LinkedList<E>()
