/*
 * Defines the custom field types and the registry that prototypes resolve their typeName against.
 * Each type is named by its value type and cardinality. createProjectField builds a project field
 * through the subclass's newProjectField and fills it from the prototype's defaults, creating a
 * default bundle on first use. The thirteen names in the registry list are all distinct, so a
 * lookup by name finds at most one type.
 */
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdSimpleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

/** A field type whose values, of type T, come from the bundles of bundleType, if it has one. */
abstract class XdCustomFieldType<T>(
    override val valueType: String,
    override val isMultiValue: Boolean,
    val bundleType: XdEntityType<out XdBundle>?
) : CustomFieldType {
    /**
     * This is the key prototypes store in typeName: "version" with isMultiValue true gives
     * "version[*]", and a single "state" gives "state[1]".
     */
    override val name = valueType + if (isMultiValue) "[*]" else "[1]"

    val isAvailable get() = true

    /**
     * An existing prototype of that name is returned whatever its type. Only a new prototype gets
     * this type's name, so asking for a taken name under another type returns the old type.
     */
    fun findOrCreatePrototype(name: String) = XdCustomFieldPrototype.findPrototype(name) ?: XdCustomFieldPrototype.new {
        this.name = name
        typeName = this@XdCustomFieldType.name
    }

    /** The issue's first value of the field. */
    fun getValue(issue: Entity, prototype: Entity): Any? = prototype.toXd<XdCustomFieldPrototype>().getValues(issue.toXd()).firstOrNull()

    /** A field of the project for the prototype, with its defaults; without a default bundle, a new one of its name. */
    fun createProjectField(prototype: XdCustomFieldPrototype, project: XdProject): XdProjectCustomField {
        // All project fields of a prototype share its default bundle. When the prototype has none,
        // the first call creates one named after the prototype and stores it as the default, so
        // later calls reuse it. For a type with a null bundleType, the bundle stays null.
        val bundle = prototype.defaults.bundle ?: bundleType?.new()?.also {
            it.name = prototype.name
            prototype.defaults.bundle = it
        }
        // The subclass makes an entity of the right kind, and this method sets its links and
        // flags. canBeEmpty always starts true; the visibility and auto-attach defaults are not
        // read here.
        return newProjectField(bundle).apply {
            this.project = project
            this.prototype = prototype
            isPrivate = prototype.defaults.isPrivate
            canBeEmpty = true
        }
    }

    /**
     * Subclasses with a bundle type cast the argument to their own bundle class.
     */
    protected abstract fun newProjectField(bundle: XdBundle?): XdProjectCustomField

    /** Takes the default bundle from the "bundle" parameter, a bundle name; other parameters are not the type's. */
    fun setDefaults(prototype: XdCustomFieldPrototype, params: Map<String, String>) {
        // An absent "bundle" key leaves the default unchanged. An unknown name, or any name on a
        // type without bundleType, throws BadRequestException before the default is touched. If
        // several bundles share the name, the first one the query returns is used.
        params["bundle"]?.let { name ->
            prototype.defaults.bundle = bundleType?.query(XdBundle::name eq name)?.firstOrNull()
                ?: throw BadRequestException("Can't find bundle with name $name")
        }
    }
}

/** A type of single values, such as a date or a text, with no bundle. */
class SimpleCustomFieldType(valueType: String) : XdCustomFieldType<XdEntity>(valueType, false, null) {
    /**
     * The bundle argument is ignored, since these fields have none.
     */
    override fun newProjectField(bundle: XdBundle?) = XdSimpleProjectCustomField.new()
}

object CustomFieldTypesManager {
    /**
     * The list has one entry per name; for example, there is no multi-value state type.
     */
    val fieldTypes: List<XdCustomFieldType<*>> = listOf(
        BundleCustomFieldType("enum", false, XdEnumFieldsBundle), BundleCustomFieldType("enum", true, XdEnumFieldsBundle),
        BundleCustomFieldType("state", false, XdStatesBundle),
        BundleCustomFieldType("version", false, XdProjectVersionsBundle), BundleCustomFieldType("version", true, XdProjectVersionsBundle),
        BundleCustomFieldType("build", false, XdBuildsBundle), BundleCustomFieldType("build", true, XdBuildsBundle),
        BundleCustomFieldType("ownedField", false, XdOwnedFieldBundle), BundleCustomFieldType("ownedField", true, XdOwnedFieldBundle),
        UserFieldType(false), UserFieldType(true), SimpleCustomFieldType("dateTime"), SimpleCustomFieldType("text"))

    /**
     * The same list, seen through the CustomFieldType interface.
     */
    val types: List<CustomFieldType> get() = fieldTypes
}

/**
 * The prototypes reach the registry through this top-level value.
 */
val customFieldTypesManager = CustomFieldTypesManager
