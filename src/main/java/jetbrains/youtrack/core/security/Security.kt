package jetbrains.youtrack.core.security

import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.security.XdUserRole
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd

object Security {
    fun addUserToUserGroup(user: Entity, group: Entity) = user.toXd<XdUser>().groups.add(group.toXd<XdUserGroup>())

    fun removeUserFromUserGroup(user: Entity, group: Entity) = user.toXd<XdUser>().groups.remove(group.toXd<XdUserGroup>())

    /** The role grants that reach the user: those to the user and those to its groups, the all-users group among them. */
    fun grants(user: XdUser) = XdUserRole.all().asSequence().filter { grant ->
        grant.user == user || grant.group?.let { user.isInGroup(it) } == true
    }

    /** The projects where the user holds the permission; all projects when ignorePermissions. */
    fun getProjects(user: Entity, permission: Permission, ignorePermissions: Boolean): Iterable<Entity> =
        XdProject.all().asSequence().filter { ignorePermissions || hasPermission(user.toXd(), permission, it) }.map { it.entity }.toList()

    val root: Entity get() = XdUser.findUser("root")!!.entity

    /** Globally when project is null: only grants for all projects count then. */
    fun hasPermission(user: XdUser, permission: Permission, project: XdProject?) = grants(user).any { grant ->
        permission in grant.role.permissions && (grant.allProjects || project != null && project in grant.projects.toList())
    }
}

val security = Security

/** The user of the session, or null; no guest stands in. */
val loggedInUserOrNull: Entity? get() = if (currentUser.isPresent) currentUser.get() else null

/** The user that the thread acts for, in place of the user of the session, until unset. */
object PrincipalManager {
    private val temporary = ThreadLocal<Entity?>()

    val temporaryServerPrincipal: Entity? get() = temporary.get()

    fun setTemporaryServerPrincipal(user: Entity?) = temporary.set(user)

    fun unsetTemporaryServerPrincipal() = temporary.remove()

    /** Runs the block as the user, then as whoever it ran as before. */
    fun <T> runAs(user: Entity, block: () -> T): T {
        val previous = temporaryServerPrincipal
        setTemporaryServerPrincipal(user)
        try {
            return block()
        } finally {
            setTemporaryServerPrincipal(previous)
        }
    }
}

val principalManager = PrincipalManager
