// Stand-in for the maker's Kotlin entity layer: lazy typed queries over the entities of MemoryStore,
// evaluated in memory.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.javaGetter
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.toXd

interface XdQuery<T : XdEntity> {
    val entityIterable: Iterable<Entity>
}

class XdQueryImpl<T : XdEntity>(private val source: () -> Sequence<Entity>) : XdQuery<T> {
    override val entityIterable: Iterable<Entity> get() = Iterable { source().iterator() }
}

/**
 * The entities of a to-many link, which the link's changes go through; with a childClass, the children of that
 * class whose link of that name points to the owner.
 */
class XdMutableQuery<T : XdEntity>(private val owner: Entity, private val link: String, private val childClass: Class<T>? = null) : XdQuery<T> {
    private val toParent = childClass != null
    override val entityIterable get() =
        if (childClass != null) MemoryStore.linkedTo(link, owner, XdModel.subtypes(childClass)) else owner.getLinks(link)
    fun add(entity: T) = if (toParent) entity.entity.setLink(link, owner) else owner.addLink(link, entity.entity)
    fun remove(entity: T) = if (toParent) entity.entity.setLink(link, null) else owner.deleteLink(link, entity.entity)
    fun clear() = asSequence().toList().forEach { remove(it) }
}

fun <T : XdEntity> XdMutableQuery<T>.addAll(elements: Iterable<T>) = elements.forEach { add(it) }

/** A condition on an entity, made from a property reference. */
class NodeBase(val test: (XdEntity) -> Boolean)

/** Reads through the getter's declaring class, so that the node also serves the other subtypes of that class. */
@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T) = javaGetter.let { getter ->
    NodeBase { (if (getter != null) getter.invoke(it) else get(it as R)) == value }
}

/** Reads as `eq` does; a null value does not match. */
@Suppress("UNCHECKED_CAST")
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.ge(value: T) = javaGetter.let { getter ->
    NodeBase { ((if (getter != null) getter.invoke(it) else get(it as R)) as T?)?.let { v -> v >= value } ?: false }
}

@Suppress("UNCHECKED_CAST")
fun <R : XdEntity, T : XdEntity?> KProperty1<R, T>.matches(node: NodeBase) = NodeBase { get(it as R)?.let(node.test) ?: false }

/** The receiver of `filter` clauses. */
object FilteringContext {
    infix fun <V> V.eq(value: V) = this == value
    infix fun <V> V.ne(value: V) = this != value
    @JvmName("eqValues")
    fun <V> eq(left: V, right: V) = left == right
}

fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { it.toXd<T>() }
operator fun <T : XdEntity> XdQuery<T>.iterator(): Iterator<T> = asSequence().iterator()
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = XdQueryImpl { emptySequence() }
fun <T : XdEntity> queryOf(entityType: XdEntityType<T>, vararg elements: T): XdQuery<T> = XdQueryImpl { elements.asSequence().map { it.entity } }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?) = entity != null && entity.entity in entityIterable
fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.count()
/** The size, which an estimate may serve; here exact. */
fun <T : XdEntity> XdQuery<T>.roughSize(): Int = size()
fun <T : XdEntity> XdQuery<T>.drop(n: Int): XdQuery<T> = XdQueryImpl { entityIterable.asSequence().drop(n) }
fun <T : XdEntity> XdQuery<T>.take(n: Int): XdQuery<T> = XdQueryImpl { entityIterable.asSequence().take(n) }
fun <T : XdEntity, S : T> XdQuery<T>.filterIsInstance(entityType: XdEntityType<S>): XdQuery<S> =
    XdQueryImpl { asSequence().filter { entityType.enclosingClass.isInstance(it) }.map { it.entity } }
fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> = XdQueryImpl { asSequence() }

fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = XdQueryImpl { asSequence().filter(node.test).map { it.entity } }
fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase) = all().query(node)

fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
    XdQueryImpl { asSequence().filter { FilteringContext.clause(it) }.map { it.entity } }
fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean) = all().filter(clause)

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.sortedBy(property: KProperty1<T, *>, asc: Boolean = true): XdQuery<T> = XdQueryImpl {
    asSequence().sortedWith(compareBy<T> { property.get(it) as Comparable<Any>? }.let { if (asc) it else it.reversed() }).map { it.entity }
}
