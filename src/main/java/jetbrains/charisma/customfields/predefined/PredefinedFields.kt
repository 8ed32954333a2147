/*
 * Creates the initial custom fields with their bundles, and finds them again per project. Each
 * PredefinedField pairs a product-given name with a type name from the registry. create makes a
 * prototype marked by predefinedName, and getProjectField finds the prototype by that mark rather
 * than by its current name. createPredefinedFields does not check for prototypes made earlier,
 * while prototype names are declared unique.
 */
package jetbrains.charisma.customfields.predefined

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/** A field of the initial data, found by the name the product gave it, which outlives a rename. */
class PredefinedField(private val name: String, private val typeName: String) : SuppliedField {
    /**
     * Searching by predefinedName keeps working after the prototype is renamed. The result is null
     * when either the prototype or the project's field for it is missing.
     */
    override fun getProjectField(project: XdProject) = XdCustomFieldPrototype.filter { it.predefinedName eq name }.firstOrNull()
        ?.instances?.query(XdProjectCustomField::project eq project)?.firstOrNull()

    /**
     * The new prototype is visible by default and auto-attached. The given bundle becomes the
     * default that createProjectField hands to each project field.
     */
    fun create(bundle: XdBundle) = XdCustomFieldPrototype.new {
        name = this@PredefinedField.name
        // Here name is the prototype's own property, just set to the same string, so both
        // properties hold it.
        predefinedName = name
        typeName = this@PredefinedField.typeName
        // This is written onto the prototype's own entity through XdCustomFieldDefaults.
        defaults.bundle = bundle
        setDefaultVisibility(true)
        setAutoAttached(true)
    }
}

/**
 * Each type name must match a registry entry. The prototype's type property looks it up with
 * first, which throws NoSuchElementException when nothing matches.
 */
val issueAssignee = PredefinedField("Assignee", "user[1]")
val issuePriority = PredefinedField("Priority", "enum[1]")
val issueType = PredefinedField("Type", "enum[1]")
val issueState = PredefinedField("State", "state[1]")
val issueSubsystem = PredefinedField("Subsystem", "ownedField[1]")
val issueAffectedVersions = PredefinedField("Affected versions", "version[*]")
val issueFixVersions = PredefinedField("Fix versions", "version[*]")
val issueFixBuild = PredefinedField("Fixed in build", "build[1]")

/** The predefined fields, attached to every new project, each with a default bundle of a few values; all users may be assignees. */
fun createPredefinedFields() {
    // The assignee bundle holds the all-users group rather than listed users, so every user but
    // the guest counts as a value.
    issueAssignee.create(XdUsersBundle.new {
        name = "Assignees"
        groups.add(xdAllUsersGroup)
    })
    // Each value's place in the list becomes its ordinal: Critical 0, Major 1, Normal 2, Minor 3.
    issuePriority.create(bundle(XdEnumFieldsBundle, "Priorities", XdEnumField, "Critical", "Major", "Normal", "Minor"))
    issueType.create(bundle(XdEnumFieldsBundle, "Types", XdEnumField, "Bug", "Feature", "Task"))
    val states = bundle(XdStatesBundle, "States", XdState, "Open", "In Progress", "Fixed", "Won't fix")
    // The two closing states are marked resolved. setValues reads this flag to stamp or clear an
    // issue's resolved time. filterIsInstance is needed because children are typed as XdField.
    states.children.filterIsInstance(XdState).asSequence().filter { it.name in setOf("Fixed", "Won't fix") }.forEach { it.isResolved = true }
    issueState.create(states)
    issueSubsystem.create(bundle(XdOwnedFieldBundle, "Subsystems", XdOwnedField, "General"))
    // One versions bundle serves both version fields, so their project fields share its values.
    val versions = bundle(XdProjectVersionsBundle, "Versions", XdProjectVersion, "1.0", "2.0")
    issueAffectedVersions.create(versions)
    issueFixVersions.create(versions)
    // The build bundle starts with a single value, "1".
    issueFixBuild.create(bundle(XdBuildsBundle, "Builds", XdBuild, "1"))
}

/**
 * Builds a bundle of the given kind with its values in the given order. Unlike
 * findOrCreateElement, it does not check for duplicate names. Each value is marked predefined, so
 * it may be localized.
 */
private fun <B : XdFieldBundle, V : XdField> bundle(type: XdEntityType<B>, name: String, valueType: XdEntityType<V>, vararg values: String) =
    type.new { this.name = name }.also { bundle ->
        values.forEachIndexed { i, value ->
            bundle.children.add(valueType.new {
                this.name = value
                ordinal = i
                predefined = true
            })
        }
    }
