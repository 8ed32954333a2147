package jetbrains.youtrack.core.persistent

import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.persistent.issue.XdProject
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
