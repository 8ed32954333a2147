// Stand-in for the maker's web runtime: converts id strings to store entities.
package jetbrains.mps.webr.runtime.converter

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import org.springframework.stereotype.Component

@Component("typeConvertManager")
class TypeConvertManager {
    /** The entity with that id when className names Entity; null when there is none. */
    fun fromString(value: String?, className: String): Any? =
        if (className == Entity::class.java.name) MemoryStore.findById(value) else null
}
