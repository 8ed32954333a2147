package jetbrains.charisma.customfields.complex.user

import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.youtrack.core.persistent.user.XdUser

/** The type of the fields whose values are users, taken from users bundles. */
class UserFieldType(isMultiValue: Boolean) : XdCustomFieldType<XdUser>("user", isMultiValue, XdUsersBundle)
