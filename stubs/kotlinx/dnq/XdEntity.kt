// Stand-in for the maker's Kotlin entity layer: typed wrappers (Xd classes) over the entities of MemoryStore.
package kotlinx.dnq

import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.MemoryStore
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition
import org.springframework.core.type.filter.AssignableTypeFilter

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id

    /** Called by `new` on a fresh entity, before its initializer. */
    open fun constructor() {}

    open fun delete() = entity.delete()

    /** Called on each changed entity before its transaction is flushed. */
    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.id})"
}

/** The companion of an Xd class; the store's type name is the class name without "Xd". */
abstract class XdEntityType<T : XdEntity> {
    @Suppress("UNCHECKED_CAST")
    val enclosingClass = javaClass.enclosingClass as Class<T>
    val entityType: String = enclosingClass.simpleName.removePrefix("Xd")

    init {
        XdModel.types[entityType] = this
    }

    fun all(): XdQuery<T> = XdQueryImpl { MemoryStore.allOfTypes(XdModel.subtypes(enclosingClass)) }

    fun new(init: T.() -> Unit = {}): T = wrap(MemoryStore.newEntity(entityType)).apply {
        constructor()
        init()
    }

    fun wrap(entity: Entity): T = enclosingClass.getConstructor(Entity::class.java).newInstance(entity)
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> Entity.toXd(): T = XdModel.types.getValue(type).wrap(this) as T

object XdModel {
    val types = HashMap<String, XdEntityType<*>>()
    /** Required and unique properties, by the class that declares them. */
    val constraints = HashMap<Class<*>, MutableSet<Constraint>>()

    data class Constraint(val property: String, val unique: Boolean)

    fun subtypes(clazz: Class<*>) = types.values.filter { clazz.isAssignableFrom(it.enclosingClass) }.map { it.entityType }.toSet()

    /** Loads every Xd class under the packages, so that each type is known by its name; checks constraints on flush. */
    fun scan(vararg packages: String) {
        val scanner = object : ClassPathScanningCandidateComponentProvider(false) {
            override fun isCandidateComponent(beanDefinition: AnnotatedBeanDefinition) = true
        }
        scanner.addIncludeFilter(AssignableTypeFilter(XdEntity::class.java))
        packages.flatMap { scanner.findCandidateComponents(it) }.forEach { Class.forName(it.beanClassName) }
        MemoryStore.beforeFlush = { changed ->
            changed.forEach { it.toXd<XdEntity>().beforeFlush() }
            changed.forEach { check(it.toXd()) }
        }
    }

    private fun check(xd: XdEntity) {
        for ((clazz, list) in constraints) {
            if (!clazz.isInstance(xd)) continue
            for (c in list) {
                val value = xd.entity.getProperty(c.property)
                if (value == null || value == "") throw ConstraintsValidationException("${c.property} is required")
                if (c.unique && types.getValue(xd.entity.type).all().entityIterable.any { it != xd.entity && it.getProperty(c.property) == value }) {
                    throw ConstraintsValidationException("${c.property} '$value' is not unique")
                }
            }
        }
    }
}
