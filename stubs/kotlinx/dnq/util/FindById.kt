// Stand-in for the maker's Kotlin entity layer: lookup of an Xd entity by its id string.
package kotlinx.dnq.util

import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException
import jetbrains.exodus.entitystore.MemoryStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd

/** The entity of this type, or of a subtype, with that id ("12-3"). */
fun <T : XdEntity> XdEntityType<T>.findById(id: String): T =
    MemoryStore.findById(id)?.takeIf { it.type in XdModel.subtypes(enclosingClass) }?.toXd()
        ?: throw EntityRemovedInDatabaseException("$entityType with id $id not found")
