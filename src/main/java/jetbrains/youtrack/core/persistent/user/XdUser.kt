package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.core.user.hashPassword
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdUser>() {
        fun findUser(login: String) = query(XdUser::login eq login).firstOrNull()

        val guest get() = filter { it.isGuest }.firstOrNull()!!
    }

    var login by xdRequiredStringProp(unique = true)
    var fullName by xdRequiredStringProp()
    var email by xdStringProp()
    var jabberAccountName by xdStringProp()
    var isGuest by xdBooleanProp()
    var isService by xdBooleanProp()
    var isSystem by xdBooleanProp()

    /** The groups the user was put in; the all-users group is not among them, every user being in it. */
    val groups by xdLink0_N<XdUserGroup>()

    /** Write-only: the store keeps a salted hash of the password. */
    var password: String?
        get() = null
        set(value) = entity.setProperty("password", value?.let { hashPassword(it) })

    /** A new user joins the groups that take new users. */
    override fun constructor() {
        XdUserGroup.filter { it.addNewUser }.asIterable().forEach { groups.add(it) }
    }

    /** The name shown: the full name, or the login without one. */
    val visibleName get() = fullName.ifEmpty { login }

    fun isInGroup(group: XdUserGroup) = group.allUsersGroup || group in groups.toList()

    fun hasPermission(permission: Permission) = security.hasPermission(this, permission, null)

    fun hasPermissionInProject(permission: Permission, project: XdProject) = security.hasPermission(this, permission, project)
}
