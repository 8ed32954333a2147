/*
 * A named role keeps its permissions as one comma-separated string of enum names; reads parse it
 * back against Permission.values(), and each add or remove rewrites the whole string.
 */
package jetbrains.youtrack.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdRole>()

    var name by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    /** The names of the role's permissions, comma-separated. */
    private var permissionNames by xdStringProp()

    /**
     * Results come in enum declaration order; unknown names are dropped, and an empty string
     * yields none.
     */
    val permissions: Iterable<Permission>
        get() = permissionNames.orEmpty().split(',').let { names -> Permission.values().filter { it.name in names } }

    fun addPermission(p: Permission) = setPermissions(permissions + p)

    fun removePermission(p: Permission) = setPermissions(permissions - p)

    /**
     * distinct keeps a repeated add from storing a name twice.
     */
    private fun setPermissions(list: Iterable<Permission>) {
        permissionNames = list.distinct().joinToString(",") { it.name }
    }
}
