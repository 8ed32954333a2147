// Stand-in for the maker's entity store API: a raw persistent entity of the in-memory store (MemoryStore).
package jetbrains.exodus.entitystore

data class EntityId(val typeId: Int, val localId: Long) : Comparable<EntityId> {
    override fun compareTo(other: EntityId) = compareValuesBy(this, other, { it.typeId }, { it.localId })
    override fun toString() = "$typeId-$localId"

    companion object {
        /** Parses "typeId-localId"; null when the string has another form. */
        fun parse(id: String?): EntityId? {
            val parts = id?.split('-')?.takeIf { it.size == 2 } ?: return null
            return EntityId(parts[0].toIntOrNull() ?: return null, parts[1].toLongOrNull() ?: return null)
        }
    }
}

/** The entities of a link. */
fun interface EntityIterable : Iterable<Entity> {
    fun getFirst(): Entity? = firstOrNull()
}

interface Entity : Comparable<Entity> {
    val id: EntityId
    val type: String
    fun toIdString(): String = id.toString()
    fun getProperty(name: String): Comparable<*>?
    fun setProperty(name: String, value: Comparable<*>?)
    fun getBlobString(name: String): String?
    fun setBlobString(name: String, value: String?)
    fun getLink(name: String): Entity? = getLinks(name).firstOrNull()
    fun setLink(name: String, target: Entity?)
    fun getLinks(name: String): EntityIterable
    fun addLink(name: String, target: Entity)
    fun deleteLink(name: String, target: Entity)
    fun delete()
}
