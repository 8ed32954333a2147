package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.isAccessibleThroughProjects
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdRequiredStringProp

/** A named set of values that project fields take their values from. */
abstract class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdBundle>()

    var name by xdRequiredStringProp()

    fun isAccessible(operation: Operation) = isAccessibleThroughProjects(operation,
        XdProjectCustomField.all().asSequence().filter { it.bundle == this }.map { it.project })
}

/** A bundle whose values are XdField children, deleted with it. */
abstract class XdFieldBundle(entity: Entity) : XdBundle(entity) {
    companion object : XdEntityType<XdFieldBundle>()

    val children by xdChildren0_N<XdField>("bundle")

    /** The largest ordinal of the values, -1 for an empty bundle. */
    val highestOrdinal get() = children.asSequence().maxOfOrNull { it.ordinal } ?: -1

    override fun delete() {
        children.toList().forEach { it.delete() }
        super.delete()
    }
}

class XdEnumFieldsBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdEnumFieldsBundle>()
}

class XdStatesBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdStatesBundle>()
}

class XdBuildsBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdBuildsBundle>()
}

class XdProjectVersionsBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdProjectVersionsBundle>()
}

class XdOwnedFieldBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdOwnedFieldBundle>()
}

/** The bundle of a user field. */
class XdUsersBundle(entity: Entity) : XdBundle(entity) {
    companion object : XdEntityType<XdUsersBundle>()
}
