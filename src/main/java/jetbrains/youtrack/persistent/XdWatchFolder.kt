package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueFolder
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.watchFolder.RuleType
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A named folder of issues owned by a user: a tag or a saved search, which the owner may share with groups. */
abstract class XdWatchFolder(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdEntityType<XdWatchFolder>()

    var name by xdRequiredStringProp()
    var owner: XdUser by xdLink0_1()
    val permittedReadUserGroups by xdLink0_N<XdUserGroup>()
    val permittedUpdateUserGroups by xdLink0_N<XdUserGroup>()

    /** Makes the group the only one that may read the folder besides the owner; null shares it with none. */
    fun shareWith(group: XdUserGroup?) = share(permittedReadUserGroups, group)

    fun shareUpdateWith(group: XdUserGroup?) = share(permittedUpdateUserGroups, group)

    fun isVisible(user: XdUser) = owner == user || permittedReadUserGroups.toList().any { user.isInGroup(it) }

    /** Whether the rule is on for the user; the users a rule is on for are linked under the rule's name. */
    fun isWatched(user: XdUser, rule: RuleType) = user.entity in entity.getLinks(rule.name)

    fun setWatched(user: XdUser, rule: RuleType, value: Boolean) =
        if (value) entity.addLink(rule.name, user.entity) else entity.deleteLink(rule.name, user.entity)

    private fun share(groups: XdMutableQuery<XdUserGroup>, group: XdUserGroup?) {
        groups.clear()
        if (group != null) groups.add(group)
    }
}

class XdIssueTag(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdEntityType<XdIssueTag>() {
        /** The tag of that name that the user sees, the user's own first. */
        fun find(owner: XdUser, name: String) = filter { it.name eq name }.asSequence()
            .filter { it.isVisible(owner) }.sortedBy { it.owner != owner }.firstOrNull()

        fun findOrCreate(owner: XdUser, name: String) = find(owner, name) ?: new {
            this.name = name
            this.owner = owner
        }
    }

    val issues by xdLink0_N<XdIssue>()

    /** The projects of the tagged issues. */
    override val queryProjects get() = XdProject.filter { project -> issues.asSequence().any { it.project == project } }
}

class XdSavedQuery(entity: Entity) : XdWatchFolder(entity) {
    companion object : XdEntityType<XdSavedQuery>()

    var query by xdStringProp()
}

/** The tags on the issue, whoever may see them. */
val XdIssue.tags: XdQuery<XdIssueTag> get() = XdIssueTag.filter { this@tags in it.issues.toList() }
