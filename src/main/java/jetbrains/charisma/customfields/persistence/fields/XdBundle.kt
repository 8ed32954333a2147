package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.isAccessibleThroughProjects
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

/** A named set of values that project fields take their values from. */
abstract class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdBundle>()

    var name by xdRequiredStringProp()

    fun isAccessible(operation: Operation) = isAccessibleThroughProjects(operation,
        XdProjectCustomField.all().asSequence().filter { it.bundle == this }.map { it.project })

    /** The value of that name (a user's login in a users bundle), or null. */
    abstract fun findValue(name: String): XdEntity?
}

/** A bundle whose values are XdField children, deleted with it. */
abstract class XdFieldBundle(entity: Entity) : XdBundle(entity) {
    companion object : XdEntityType<XdFieldBundle>()

    val children by xdChildren0_N<XdField>("bundle")

    /** The largest ordinal of the values, -1 for an empty bundle. */
    val highestOrdinal get() = children.asSequence().maxOfOrNull { it.ordinal } ?: -1

    override fun findValue(name: String) = children.asSequence().firstOrNull { it.name == name }

    /** The value of that name, added after the others when missing. */
    fun findOrCreateElement(name: String) = findValue(name) ?: newElement().also {
        it.name = name
        it.ordinal = highestOrdinal + 1
        children.add(it)
    }

    protected abstract fun newElement(): XdField

    override fun delete() {
        children.toList().forEach { it.delete() }
        super.delete()
    }
}

class XdEnumFieldsBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdEnumFieldsBundle>()

    override fun newElement() = XdEnumField.new()
}

class XdStatesBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdStatesBundle>()

    override fun newElement() = XdState.new()
}

class XdBuildsBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdBuildsBundle>()

    override fun newElement() = XdBuild.new()
}

class XdProjectVersionsBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdProjectVersionsBundle>()

    override fun newElement() = XdProjectVersion.new()
}

class XdOwnedFieldBundle(entity: Entity) : XdFieldBundle(entity) {
    companion object : XdEntityType<XdOwnedFieldBundle>()

    override fun newElement() = XdOwnedField.new()
}

/** The bundle of a user field: its users and the members of its groups. */
class XdUsersBundle(entity: Entity) : XdBundle(entity) {
    companion object : XdEntityType<XdUsersBundle>()

    val individuals by xdLink0_N<XdUser>()
    val groups by xdLink0_N<XdUserGroup>()

    /** Every user of the bundle but the guest. */
    val users get() = XdUser.all().asSequence().filter { user ->
        !user.isGuest && (user in individuals.toList() || groups.toList().any { user.isInGroup(it) })
    }

    override fun findValue(name: String) = users.firstOrNull { it.login == name }
}
