// Plain stand-in for the product's full-text index: there is no index here (searches read the issues' text), so the
// manager only counts the suspensions of indexing around bulk imports.
package jetbrains.youtrack.textindex

import java.util.concurrent.atomic.AtomicInteger

object TextIndexManager {
    private val suspended = AtomicInteger()

    val isIndexing get() = suspended.get() == 0

    fun suspendIndexing() = suspended.incrementAndGet()

    fun resumeIndexing() = suspended.decrementAndGet()
}

object TextIndexOperationsCompat {
    @JvmStatic
    fun getTextIndexManager() = TextIndexManager
}
