package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A value in a field bundle; its name is unique within the bundle. */
abstract class XdField(entity: Entity) : XdEntity(entity) {
    /** The parent, whose children the value is among. */
    abstract val bundle: XdFieldBundle?

    var name by xdRequiredStringProp()
    var description by xdStringProp()
    var colorIndex by xdIntProp()
    var ordinal by xdIntProp()
    var localizedName by xdStringProp()
    /** Set on the values of the initial data, whose names are the product's and so may be localized. */
    var predefined by xdBooleanProp()

    fun canBeLocalized() = predefined

    fun isAccessible(operation: Operation) = bundle?.isAccessible(operation) ?: true
}

class XdEnumField(entity: Entity) : XdField(entity) {
    companion object : XdEntityType<XdEnumField>()

    override var bundle: XdEnumFieldsBundle? by xdLink0_1()
}

class XdState(entity: Entity) : XdField(entity) {
    companion object : XdEntityType<XdState>()

    override var bundle: XdStatesBundle? by xdLink0_1()
    var isResolved by xdBooleanProp()
}

class XdBuild(entity: Entity) : XdField(entity) {
    companion object : XdEntityType<XdBuild>()

    override var bundle: XdBuildsBundle? by xdLink0_1()
    /** Epoch milliseconds. */
    var assembleDate by xdNullableLongProp()
}

class XdProjectVersion(entity: Entity) : XdField(entity) {
    companion object : XdEntityType<XdProjectVersion>()

    override var bundle: XdProjectVersionsBundle? by xdLink0_1()
    /** Epoch milliseconds. */
    var releaseDate by xdNullableLongProp()
    var released by xdBooleanProp()
    var archived by xdBooleanProp()
}

/** A value with the user who owns it, such as a subsystem. */
class XdOwnedField(entity: Entity) : XdField(entity) {
    companion object : XdEntityType<XdOwnedField>()

    override var bundle: XdOwnedFieldBundle? by xdLink0_1()
    var owner: XdUser? by xdLink0_1()
}
