package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.MemoryStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd

/** The entity of the type, or a subtype, with that id string; null for any other id. */
fun <T : XdEntity> tryFindById(type: XdEntityType<T>, id: String): T? =
    MemoryStore.findById(id)?.takeIf { it.type in XdModel.subtypes(type.enclosingClass) }?.toXd()
