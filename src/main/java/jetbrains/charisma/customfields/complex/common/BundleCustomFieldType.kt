package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import kotlinx.dnq.XdEntityType

/** The type of the fields whose values come from value bundles of one kind. */
class BundleCustomFieldType(valueType: String, isMultiValue: Boolean, bundleType: XdEntityType<out XdFieldBundle>) :
    XdCustomFieldType<XdField>(valueType, isMultiValue, bundleType) {
    override fun newProjectField(bundle: XdBundle?) = XdBundleProjectCustomField.new { this.bundle = bundle as XdFieldBundle }
}
