package jetbrains.youtrack.core.persistent

import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.persistent.IssueFolders
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/** The legacy entry points of groups. */
class UserGroupImpl {
    companion object {
        /** The name of the group every user is in. */
        @JvmStatic
        fun getAllUsersGroupNameInLocale() = xdAllUsersGroup.name

        @JvmStatic
        fun findUserGroup(name: String) = XdUserGroup.find(name)?.entity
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
        fun findUser(login: String?) = login?.let { XdUser.findUser(it)?.entity }

        /** A new user with that login, also its full name; in the groups that take new users if joinDefaultGroups. */
        @JvmStatic
        fun constructor(login: String, joinDefaultGroups: Boolean) = XdUser.new {
            this.login = login
            fullName = login
            if (!joinDefaultGroups) groups.clear()
        }.entity

        @JvmStatic
        fun findRoot() = security.root
    }
}

/** The legacy entry points of issues. */
class IssueImpl {
    companion object {
        private val updateEnabled = ThreadLocal.withInitial { true }

        /** Whether changes of issues by this thread record when and by whom they were updated. */
        val isUpdateEnabled: Boolean get() = updateEnabled.get()

        @JvmStatic
        fun setUpdateEnabled(enabled: Boolean) = updateEnabled.set(enabled)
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
