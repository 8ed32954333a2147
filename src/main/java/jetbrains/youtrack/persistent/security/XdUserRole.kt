package jetbrains.youtrack.persistent.security

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.principalManager
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

/** A grant of a role to a group or a user, in some projects or in all (which holds for projects made later too). */
class XdUserRole(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdUserRole>()

    var role: XdRole by xdLink0_1()
    val projects by xdLink0_N<XdProject>()
    var group: XdUserGroup? by xdLink0_1()
    var user: XdUser? by xdLink0_1()
    var allProjects by xdBooleanProp()
}

/**
 * Grants the role to the group in the projects, joining the group's grant of that role if it has one; a grant
 * that comes to cover every project is a grant for all projects.
 */
fun createRoleWithCheck(role: XdRole, projects: Iterable<XdProject>, existing: Iterable<XdUserRole>, group: XdUserGroup): XdUserRole {
    val grant = existing.firstOrNull { it.role == role } ?: XdUserRole.new {
        this.role = role
        this.group = group
    }
    projects.forEach { grant.projects.add(it) }
    grant.allProjects = grant.allProjects || grant.projects.toList().containsAll(XdProject.all().toList())
    return grant
}

/** Permission answers for many entities at once; they are worked out from the store on each call. */
/** Access checks of one user over many entities: each entity's own isAccessible, as that user. */
class BasicSecurityCache {
    fun isAccessible(entity: XdEntity, operation: Operation, user: XdUser) = principalManager.runAs(user.entity) {
        entity.javaClass.getMethod("isAccessible", Operation::class.java).invoke(entity, operation) as Boolean
    }
}

val basicSecurityCache = BasicSecurityCache()
