// Stand-in for the maker's entity store: entities by type with properties, blobs and links, held in memory,
// changed by one transaction at a time, and written to data.dir/store.json after each commit.
package jetbrains.exodus.entitystore

import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.locks.ReentrantLock

class EntityData(
    val type: String,
    val properties: MutableMap<String, Comparable<*>> = LinkedHashMap(),
    val blobs: MutableMap<String, String> = LinkedHashMap(),
    val links: MutableMap<String, MutableSet<EntityId>> = LinkedHashMap()
) {
    fun copy() = EntityData(type, LinkedHashMap(properties), LinkedHashMap(blobs),
        links.mapValuesTo(LinkedHashMap()) { LinkedHashSet(it.value) })
}

object MemoryStore {
    private val entities = LinkedHashMap<EntityId, EntityData>()
    private val typeIds = HashMap<String, Int>()
    private val nextLocalIds = HashMap<Int, Long>()
    /** The state, before the open transaction, of each entity it changed; null for entities it created. */
    private val original = LinkedHashMap<EntityId, EntityData?>()
    private val lock = ReentrantLock()
    private var file: File? = null

    /** Runs before each flush with the entities changed since the last one; throws to refuse the flush. */
    var beforeFlush: (List<Entity>) -> Unit = {}

    /** Runs first on each flush with the state, as of the last flush, of each entity changed since (null for new ones). */
    var onChanges: (Map<EntityId, EntityData?>) -> Unit = {}

    val inTransaction get() = lock.isHeldByCurrentThread

    @Synchronized
    fun open(dataDir: File) {
        dataDir.mkdirs()
        file = File(dataDir, "store.json")
        entities.clear(); typeIds.clear(); nextLocalIds.clear()
        val f = file!!
        if (!f.exists()) return
        for (node in ObjectMapper().readTree(f).path("entities")) {
            val id = EntityId.parse(node.path("id").asText()) ?: error("Bad entity id in $f: ${node.path("id")}")
            val data = EntityData(node.path("type").asText())
            node.path("properties").fields().forEach { (name, v) ->
                data.properties[name] = when {
                    v.isBoolean -> v.booleanValue()
                    // Every whole number read back from the file becomes a Long and every other
                    // number a Double. An Int or Float property therefore has a different type
                    // after a reload, while Xodus keeps the type a property was stored with.
                    v.isIntegralNumber -> v.longValue()
                    v.isNumber -> v.doubleValue()
                    else -> v.asText()
                }
            }
            node.path("blobs").fields().forEach { (name, v) -> data.blobs[name] = v.asText() }
            node.path("links").fields().forEach { (name, v) ->
                data.links[name] = v.mapNotNullTo(LinkedHashSet()) { EntityId.parse(it.asText()) }
            }
            entities[id] = data
            typeIds[data.type] = id.typeId
            nextLocalIds.merge(id.typeId, id.localId + 1, ::maxOf)
        }
    }

    val isEmpty get() = entities.isEmpty()

    /** Runs the block in a transaction, joining the current one if any; a new one is flushed at the end. */
    fun <T> transactional(block: () -> T): T {
        if (inTransaction) return block()
        begin()
        try {
            return block().also { flush() }
        } finally {
            end()
        }
    }

    fun begin() {
        lock.lock()
    }

    /** Undoes what is not flushed and closes the transaction. */
    fun end() {
        revert()
        lock.unlock()
    }

    fun flush() {
        checkTransaction()
        if (original.isEmpty()) return
        onChanges(LinkedHashMap(original))
        beforeFlush(original.keys.filter { it in entities }.map { StoreEntity(it) })
        original.clear()
        save()
    }

    fun revert() {
        checkTransaction()
        original.forEach { (id, data) -> if (data == null) entities.remove(id) else entities[id] = data }
        original.clear()
    }

    fun newEntity(type: String): Entity {
        checkTransaction()
        val typeId = typeIds.getOrPut(type) { (typeIds.values.maxOrNull() ?: -1) + 1 }
        val localId = nextLocalIds.getOrDefault(typeId, 0L)
        nextLocalIds[typeId] = localId + 1
        val id = EntityId(typeId, localId)
        original[id] = null
        entities[id] = EntityData(type)
        return StoreEntity(id)
    }

    fun findById(id: String?): Entity? = EntityId.parse(id)?.takeIf { it in entities }?.let { StoreEntity(it) }

    fun exists(id: EntityId) = id in entities

    /** The entity's state now, or null when there is no such entity. */
    fun dataOf(id: EntityId): EntityData? {
        checkTransaction()
        return entities[id]
    }

    fun allOfTypes(types: Set<String>): Sequence<Entity> {
        checkTransaction()
        return entities.entries.filter { it.value.type in types }.asSequence().map { StoreEntity(it.key) }
    }

    /** The entities of those types whose link of that name points to the target. */
    fun linkedTo(name: String, target: Entity, types: Set<String>): List<Entity> {
        checkTransaction()
        return entities.entries.filter { it.value.type in types && target.id in it.value.links[name].orEmpty() }.map { StoreEntity(it.key) }
    }

    internal fun read(id: EntityId): EntityData {
        checkTransaction()
        return entities[id] ?: throw IllegalStateException("Entity $id was deleted")
    }

    internal fun write(id: EntityId): EntityData {
        val data = read(id)
        if (id !in original) original[id] = data.copy()
        return data
    }

    internal fun delete(id: EntityId) {
        write(id)
        entities.remove(id)
        for ((otherId, data) in entities) {
            if (data.links.values.any { id in it }) write(otherId).links.values.forEach { it.remove(id) }
        }
    }

    private fun checkTransaction() = check(inTransaction) { "The store is used outside a transaction" }

    private fun save() {
        val f = file ?: return
        val json = mapOf("entities" to entities.map { (id, data) ->
            mapOf("id" to id.toString(), "type" to data.type, "properties" to data.properties, "blobs" to data.blobs,
                "links" to data.links.mapValues { (_, ids) -> ids.map { it.toString() } })
        })
        val tmp = File(f.parentFile, f.name + ".tmp")
        ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(tmp, json)
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}

private class StoreEntity(override val id: EntityId) : Entity {
    override val type get() = MemoryStore.read(id).type
    override fun getProperty(name: String) = MemoryStore.read(id).properties[name]
    override fun setProperty(name: String, value: Comparable<*>?) {
        if (value == getProperty(name)) return
        MemoryStore.write(id).properties.also { if (value == null) it.remove(name) else it[name] = value }
    }
    override fun getBlobString(name: String) = MemoryStore.read(id).blobs[name]
    override fun setBlobString(name: String, value: String?) {
        if (value == getBlobString(name)) return
        MemoryStore.write(id).blobs.also { if (value == null) it.remove(name) else it[name] = value }
    }
    override fun getLinks(name: String): EntityIterable =
        MemoryStore.read(id).links[name].orEmpty().filter { MemoryStore.exists(it) }.map { StoreEntity(it) }.let { EntityIterable { it.iterator() } }
    override fun setLink(name: String, target: Entity?) {
        if (getLink(name) == target) return
        MemoryStore.write(id).links[name] = listOfNotNull(target?.id).toMutableSet()
    }
    override fun addLink(name: String, target: Entity) {
        if (target.id !in MemoryStore.read(id).links[name].orEmpty()) MemoryStore.write(id).links.getOrPut(name) { LinkedHashSet() }.add(target.id)
    }
    override fun deleteLink(name: String, target: Entity) {
        if (target.id in MemoryStore.read(id).links[name].orEmpty()) MemoryStore.write(id).links[name]!!.remove(target.id)
    }
    override fun delete() = MemoryStore.delete(id)
    override fun compareTo(other: Entity) = id.compareTo(other.id)
    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = id.toString()
}
