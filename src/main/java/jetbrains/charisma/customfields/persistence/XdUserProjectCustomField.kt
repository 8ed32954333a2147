package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

/** A project field whose values are users, taken from a users bundle. */
class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdEntityType<XdUserProjectCustomField>()

    override var bundle: XdUsersBundle? by xdLink0_1()
    val defaultUsers by xdLink0_N<XdUser>()
}
