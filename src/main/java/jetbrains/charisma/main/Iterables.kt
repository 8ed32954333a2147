/*
 * Checks for emptiness by asking for a first element, without counting the elements.
 */
package jetbrains.charisma.main

fun <T> Iterable<T>.isNotEmpty() = iterator().hasNext()
