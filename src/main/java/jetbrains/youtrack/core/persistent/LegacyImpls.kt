package jetbrains.youtrack.core.persistent

import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.IssueFolders
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/** The legacy entry points of groups. */
class UserGroupImpl {
    companion object {
        /** The name of the group every user is in. */
        @JvmStatic
        fun getAllUsersGroupNameInLocale() = xdAllUsersGroup.name
    }
}

@Component("projectShortNameResolver")
class ProjectShortNameResolver {
    fun resolveByShortName(shortName: String) = XdProject.findByKey(shortName)?.entity
}

/** The legacy entry points of users. */
class UserImpl {
    companion object {
        @JvmStatic
        fun findUser(login: String) = XdUser.findUser(login)?.entity
    }
}

/** The legacy entry points of projects. */
class ProjectImpl {
    companion object {
        /** The project of that id or short name, if the user may read its issues. */
        @JvmStatic
        fun findReadableProject(folder: String?, user: Entity) = (IssueFolders.findById(folder) as? XdProject)
            ?.takeIf { user.toXd<XdUser>().hasPermissionInProject(Permission.READ_ISSUE, it) }?.entity
    }
}
