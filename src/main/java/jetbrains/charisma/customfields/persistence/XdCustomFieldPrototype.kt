package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.tryFindById
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A custom field's definition, whatever projects use it. */
abstract class XdAbstractCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdAbstractCustomFieldPrototype>() {
        fun findPrototypeById(id: String) = tryFindById(this, id)
    }

    var name by xdRequiredStringProp(unique = true)
    /** The name of the type in customFieldTypesManager. */
    var typeName by xdRequiredStringProp()
    /** The name the product gave the fields of the initial data; only those may be localized. */
    var predefinedName by xdStringProp()
    val localizedName by xdStringProp()

    val type: XdCustomFieldType<*> get() = customFieldTypesManager.fieldTypes.first { it.name == typeName }

    /** The name shown. */
    val presentation get() = localizedName ?: name

    fun canBeLocalized() = predefinedName != null

    fun setLocalizedName(name: String) = entity.setProperty(::localizedName.name, name)

    /** The issue's values of the field, which the issue links under "field:" and the prototype's id. */
    fun getValues(issue: XdIssue): List<XdEntity> = issue.entity.getLinks(valuesLink).map { it.toXd() }

    /** Takes entities, wrapped or raw; a state field's values also tell whether the issue is resolved. */
    fun setValues(issue: XdIssue, values: Iterable<Any?>) {
        issue.entity.getLinks(valuesLink).toList().forEach { issue.entity.deleteLink(valuesLink, it) }
        values.mapNotNull { (it as? XdEntity)?.entity ?: it as? Entity }.forEach { issue.entity.addLink(valuesLink, it) }
        if (type.valueType == "state") {
            issue.resolved = if (getValues(issue).any { (it as XdState).isResolved }) issue.resolved ?: System.currentTimeMillis() else null
        }
    }

    private val valuesLink get() = "field:$entityId"
}

/** The global custom field; its instances are the per-project fields. */
class XdCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdEntityType<XdCustomFieldPrototype>() {
        fun findPrototype(name: String) = query(XdCustomFieldPrototype::name eq name).firstOrNull()
    }

    val defaults get() = XdCustomFieldDefaults(entity)

    val instances get() = XdProjectCustomField.query(XdProjectCustomField::prototype eq this)

    fun setDefaultVisibility(visible: Boolean) {
        defaults.visibleByDefault = visible
    }

    fun setAutoAttached(autoAttached: Boolean) {
        defaults.autoAttached = autoAttached
    }

    fun isAccessible(operation: Operation) = isAccessibleThroughProjects(operation, instances.asSequence().map { it.project })

    /** Deletes the prototype with its project fields. */
    fun deleteField() {
        instances.toList().forEach { it.delete() }
        delete()
    }
}

/** What a new project field of a prototype starts with, kept on the prototype's own entity. */
class XdCustomFieldDefaults(entity: Entity) : XdEntity(entity) {
    var isPrivate by xdBooleanProp()
    var visibleByDefault by xdBooleanProp()
    /** Attached to every new project. */
    var autoAttached by xdBooleanProp()
    var bundle: XdBundle? by xdLink0_1()
}
