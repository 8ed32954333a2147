/*
 * Defines the user group entity, found by its unique name. A new group is named before its init
 * block runs, and deleting a group first deletes the role grants that point to it.
 */
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.groupRoles
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdUserGroup>() {
        fun find(name: String) = query(XdUserGroup::name eq name).firstOrNull()

        /**
         * The name is set before init, so init can already read it or change it.
         */
        fun new(name: String, init: XdUserGroup.() -> Unit) = new {
            this.name = name
            init()
        }
    }

    var name by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    /** New users join the group. */
    var addNewUser by xdBooleanProp()
    /** The built-in group every user is in. */
    var allUsersGroup by xdBooleanProp()

    /** The group's role grants go with it. */
    override fun delete() {
        // The grants are gathered into a list first and only then deleted one by one. The group
        // itself is deleted after them.
        groupRoles.toList().forEach { it.delete() }
        super.delete()
    }
}
