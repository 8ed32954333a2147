package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1

fun interface ValueRenderer {
    fun render(value: Any?, level: DetalizationLevel): String

    /** The colours of a bundle value, by its colour index. */
    fun getColor(value: Any?) = FieldColor((value as? XdField)?.colorIndex ?: 0)
}

/** The background and foreground of a colour index; index 0 has none. */
class FieldColor(private val index: Int) {
    fun bg() = palette.getOrNull(index)?.first

    fun fg() = palette.getOrNull(index)?.second

    private companion object {
        val palette = listOf(null, "#e6f0ff" to "#1f5fbf", "#e6f7e9" to "#1d7a35", "#fff3e0" to "#b35c00",
            "#fde8e8" to "#b3261e", "#f1e8fd" to "#6a3ab2", "#e8f7f7" to "#12706f", "#f2f2f2" to "#444444")
    }
}

/** A custom field attached to one project. */
abstract class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProjectCustomField>()

    var project: XdProject by xdLink0_1()
    var prototype: XdCustomFieldPrototype by xdLink0_1()
    /** The field's place among the project's fields. */
    var ordinal by xdIntProp()
    var isPrivate by xdBooleanProp()
    var canBeEmpty by xdBooleanProp()

    /** The bundle the values come from; fields of other kinds have none. */
    open val bundle: XdBundle? get() = null

    open val valueRenderer = ValueRenderer(::renderValue)

    /** The bundle's value of that name, or null. */
    fun createValueFromString(value: String): Any? = bundle?.findValue(value)

    fun canSetValueString(value: String) = createValueFromString(value) != null

    fun setValueString(issue: XdIssue, value: String) = prototype.setValues(issue,
        listOf(createValueFromString(value) ?: throw BadRequestException("$value is not a value of ${prototype.name}")))

    /** The operation on the issue; a private field's values also need the right to update the project. */
    fun isAccessibleInIssue(operation: Operation, issue: XdIssue) = issue.isAccessible(operation) && (!isPrivate || isAccessible(Operation.UPDATE))

    /** Read by the project's readers, changed by those who may update the project. */
    fun isAccessible(operation: Operation) = xdLoggedInUser.hasPermissionInProject(
        if (operation == Operation.READ) Permission.READ_PROJECT else Permission.UPDATE_PROJECT, project)
}

/** A bundle value by its name (the localized one in the API), a user by login. */
fun renderValue(value: Any?, level: DetalizationLevel) = when (value) {
    is XdField -> (if (level == DetalizationLevel.API) value.localizedName else null) ?: value.name
    is XdUser -> value.login
    else -> value?.toString().orEmpty()
}

/** The project's custom fields in display order. */
val XdProject.sortedFields: XdQuery<XdProjectCustomField>
    get() = XdProjectCustomField.query(XdProjectCustomField::project eq this).sortedBy(XdProjectCustomField::ordinal)

/**
 * The access rule of what project fields share (prototypes, bundles): read by those who may set up projects and
 * by the readers of a project that uses it; changed by admins, and by project creators who may update every
 * project that uses it.
 */
fun isAccessibleThroughProjects(operation: Operation, projects: Sequence<XdProject>): Boolean {
    val user = xdLoggedInUser
    return if (operation == Operation.READ) {
        listOf(Permission.ADMIN_READ_APP, Permission.ADMIN_UPDATE_APP, Permission.CREATE_PROJECT).any { user.hasPermission(it) } ||
            projects.any { user.hasPermissionInProject(Permission.READ_PROJECT, it) }
    } else {
        user.hasPermission(Permission.ADMIN_UPDATE_APP) ||
            user.hasPermission(Permission.CREATE_PROJECT) && projects.all { user.hasPermissionInProject(Permission.UPDATE_PROJECT, it) }
    }
}
