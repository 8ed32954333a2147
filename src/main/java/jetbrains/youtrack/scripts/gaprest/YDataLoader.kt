/*
 * Builds one YProjects snapshot for workflow code: bundles with their values, value types, each
 * project's fields, the fields new projects get, and group names. The types list is built first
 * and shared, because the field lambda resolves each prototype's value type against it. That way
 * every YCustomField points at one of those YType objects. Issue link names are read once and
 * handed to every project.
 */
package jetbrains.youtrack.scripts.gaprest

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.persistence.customfields.meta.YBundle
import jetbrains.charisma.persistence.customfields.meta.YCustomField
import jetbrains.charisma.persistence.customfields.meta.YProject
import jetbrains.charisma.persistence.customfields.meta.YProjects
import jetbrains.charisma.persistence.customfields.meta.YType
import jetbrains.charisma.persistence.customfields.meta.YTypeReference
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence

object YDataLoader {
    /** The workflow primitive types, besides the value types of the fields. */
    private val primitives = listOf("string", "instant", "integer", "float")

    /** Every bundle, type, project, new-project field and group, as the domain sees them. */
    fun getYProjects(domain: AccessControlDomain): YProjects {
        // Field value types plus the primitives, with duplicates dropped, so a name that is both a
        // field value type and a primitive appears once.
        val types = (customFieldTypesManager.fieldTypes.map { it.valueType } + primitives).distinct().map { YType(it) }
        // Builds a field as the domain sees it, with its entity id as text; first throws
        // NoSuchElementException if the prototype's value type is not in types.
        val field = { prototype: XdAbstractCustomFieldPrototype ->
            YCustomField(prototype.name, prototype.localizedName, domain, prototype.entityId.toString()).apply {
                typeRef = YTypeReference(types.first { it.name == prototype.type.valueType }, if (prototype.type.isMultiValue) "multiple" else "single")
            }
        }
        // Every project gets this same list of link names.
        val links = XdIssueLinkPrototype.all().asSequence().map { it.name }.toList()
        // Arguments in order: bundles, types, projects, a nameless template of auto-attached
        // fields for new projects, then group names. A bundle that is not an XdFieldBundle is cast
        // to XdUsersBundle, and field bundle values follow their ordinal.
        return YProjects(
            XdBundle.all().asSequence().map { bundle ->
                // A users bundle's values are the logins of the users it admits.
                val values = (bundle as? XdFieldBundle)?.children?.asSequence()?.sortedBy { it.ordinal }?.map { it.name }
                    ?: (bundle as XdUsersBundle).users.map { it.login }
                // The value type of the field type whose bundle entity type matches this bundle's;
                // first throws if none matches.
                val valueType = customFieldTypesManager.fieldTypes.first { it.bundleType?.entityType == bundle.entity.type }.valueType
                YBundle(bundle.name, valueType, values.toList())
            }.toList(),
            types,
            XdProject.all().asSequence().map { project -> YProject(project.shortName, project.sortedFields.asSequence().map { field(it.prototype) }.toList(), links) }.toList(),
            YProject(null, XdCustomFieldPrototype.all().asSequence().filter { it.defaults.autoAttached }.map(field).toList()),
            XdUserGroup.all().asSequence().map { it.name }.toList())
    }
}

val yDataLoader = YDataLoader
