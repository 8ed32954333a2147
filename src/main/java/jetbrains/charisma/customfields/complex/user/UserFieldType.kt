package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.youtrack.core.persistent.user.XdUser

/** The type of the fields whose values are users, taken from users bundles. */
class UserFieldType(isMultiValue: Boolean) : XdCustomFieldType<XdUser>("user", isMultiValue, XdUsersBundle) {
    override fun newProjectField(bundle: XdBundle?) = XdUserProjectCustomField.new { this.bundle = bundle as XdUsersBundle }
}
