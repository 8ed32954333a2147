// Stand-in for the maker's entity layer: reads of links, properties and blobs by name for Java callers,
// through the Xd class of the entity, so that computed properties and aggregations read as in Kotlin.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity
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

    @JvmStatic
    fun getBlobAsString(e: Entity?, blob: String): String? = e?.let { read(it, blob) { getBlobString(blob) } as String? }
}
