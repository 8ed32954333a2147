// Stand-in for the maker's entity layer: reads and writes of links, properties and blobs by name for Java callers,
// through the Xd class of the entity, so that computed properties and aggregations read as in Kotlin.
package com.jetbrains.teamsys.dnq.association

import java.security.MessageDigest
import jetbrains.exodus.entitystore.Entity
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd

/** The value of the Xd class's member property of that name as a store value; read from the raw entity when there is none. */
private fun read(e: Entity, name: String, raw: Entity.() -> Any?): Any? {
    val xd = e.toXd<XdEntity>()
    val property = xd::class.memberProperties.firstOrNull { it.name == name } ?: return e.raw()
    property.isAccessible = true
    return when (val value = property.getter.call(xd)) {
        is XdEntity -> value.entity
        is XdQuery<*> -> value.entityIterable
        else -> value
    }
}

/** Writes the Xd class's mutable member property of that name, an entity wrapped; the raw entity when there is none. */
@Suppress("UNCHECKED_CAST")
private fun write(e: Entity, name: String, value: Any?, raw: Entity.() -> Unit) {
    val xd = e.toXd<XdEntity>()
    val property = xd::class.memberProperties.firstOrNull { it.name == name } as? KMutableProperty1<XdEntity, Any?> ?: return e.raw()
    property.isAccessible = true
    property.setter.call(xd, (value as? Entity)?.toXd<XdEntity>() ?: value)
}

object DirectedAssociationSemantics {
    @JvmStatic
    fun setToOne(source: Entity, link: String, target: Entity?) = write(source, link, target) { setLink(link, target) }
}

object AssociationSemantics {
    @JvmStatic
    fun getToOne(e: Entity?, link: String): Entity? = e?.let { read(it, link) { getLink(link) } as Entity? }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getToMany(e: Entity, link: String): Iterable<Entity> = read(e, link) { getLinks(link) } as Iterable<Entity>? ?: emptyList()
}

object PrimitiveAssociationSemantics {
    /** The value, with a number converted to the type: the store keeps integral numbers as Long. */
    @JvmStatic
    fun get(e: Entity?, prop: String, type: Class<*>, nullValue: Any?): Any? = when (val value = get(e, prop, null)) {
        null -> nullValue
        is Number -> when (type) {
            Int::class.javaObjectType, Int::class.javaPrimitiveType -> value.toInt()
            Long::class.javaObjectType, Long::class.javaPrimitiveType -> value.toLong()
            Double::class.javaObjectType, Double::class.javaPrimitiveType -> value.toDouble()
            else -> value
        }
        else -> value
    }

    @JvmStatic
    fun get(e: Entity?, prop: String, nullValue: Any?): Any? = e?.let { read(it, prop) { getProperty(prop) } } ?: nullValue

    /** Writes the value (null deletes it) and gives it back. */
    @JvmStatic
    fun set(e: Entity, prop: String, value: Comparable<*>?, type: Class<*>): Comparable<*>? = set(e, prop, value)

    @JvmStatic
    fun set(e: Entity, prop: String, value: Comparable<*>?): Comparable<*>? = value.also { write(e, prop, it) { setProperty(prop, it) } }

    /** Writes a hash of the value: through the Xd property, whose setter keeps a hash, or as a SHA-256 hex string. */
    @JvmStatic
    fun setHashed(e: Entity, prop: String, value: String) = write(e, prop, value) {
        setProperty(prop, MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) })
    }

    @JvmStatic
    fun getBlobAsString(e: Entity?, blob: String): String? = e?.let { read(it, blob) { getBlobString(blob) } as String? }
}
