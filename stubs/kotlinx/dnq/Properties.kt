// Stand-in for the maker's Kotlin entity layer: property, blob and link delegates of the Xd classes.
// The store names of a property and a link are those of the Kotlin property.
package kotlinx.dnq

import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.dnq.query.XdMutableQuery

class XdProp<V>(
    private val read: (Any?) -> V,
    private val write: (V) -> Comparable<*>?,
    private val constraint: Boolean = false,
    private val unique: Boolean = false
) : ReadWriteProperty<XdEntity, V> {
    operator fun provideDelegate(thisRef: XdEntity, property: KProperty<*>): XdProp<V> {
        if (constraint) XdModel.constraints.getOrPut(thisRef.javaClass) { HashSet() }.add(XdModel.Constraint(property.name, unique))
        return this
    }

    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = read(thisRef.entity.getProperty(property.name))
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) = thisRef.entity.setProperty(property.name, write(value))
}

fun xdStringProp() = XdProp<String?>({ it as String? }, { it })
fun xdRequiredStringProp(unique: Boolean = false) = XdProp<String>({ it as String? ?: "" }, { it }, true, unique)
fun xdBooleanProp() = XdProp({ it == true }, { value: Boolean -> value })
fun xdIntProp() = XdProp({ (it as Number?)?.toInt() ?: 0 }, { value: Int -> value })
fun xdLongProp() = XdProp({ (it as Number?)?.toLong() ?: 0L }, { value: Long -> value })
fun xdNullableLongProp() = XdProp({ (it as Number?)?.toLong() }, { value: Long? -> value })

fun xdBlobStringProp() = object : ReadWriteProperty<XdEntity, String?> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>) = thisRef.entity.getBlobString(property.name)
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: String?) = thisRef.entity.setBlobString(property.name, value)
}

/** A link to at most one entity. */
fun <T : XdEntity?> xdLink0_1() = object : ReadWriteProperty<XdEntity, T> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T = thisRef.entity.getLink(property.name)?.toXd<XdEntity>() as T
    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) = thisRef.entity.setLink(property.name, value?.entity)
}

/** A link to any number of entities. */
fun <T : XdEntity> xdLink0_N() = ReadOnlyProperty<XdEntity, XdMutableQuery<T>> { thisRef, property -> XdMutableQuery(thisRef.entity, property.name) }

/** The children of an aggregation: the store keeps each child's link to its parent, under parentLink. */
inline fun <reified T : XdEntity> xdChildren0_N(parentLink: String) =
    ReadOnlyProperty<XdEntity, XdMutableQuery<T>> { thisRef, _ -> XdMutableQuery(thisRef.entity, parentLink, T::class.java) }
