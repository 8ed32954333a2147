package jetbrains.youtrack.reports.impl

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

enum class XdReportState {
    READY,
    CALCULATING,
    ERROR
}

/**
 * A saved report over the issues of its projects, whose data of type T is calculated and kept as JSON. Its
 * parameters: the field it counts by (and a second one for matrices), a day range, and a grouping of work.
 */
abstract class XdReport<T : Any>(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdReport<*>>()

    var name by xdRequiredStringProp()
    var owner: XdUser by xdLink0_1()
    val projects by xdLink0_N<XdProject>()
    /** The users it is shared with, besides its owner. */
    val sharedWith by xdLink0_N<XdUser>()
    /** The users who pinned it. */
    val pinnedBy by xdLink0_N<XdUser>()
    var field: XdCustomFieldPrototype? by xdLink0_1()
    var secondField: XdCustomFieldPrototype? by xdLink0_1()
    var from by xdNullableLongProp()
    var to by xdNullableLongProp()
    var grouping by xdStringProp()
    var stateName by xdStringProp()
    /** The last data calculated, as JSON. */
    var data by xdBlobStringProp()
    var error by xdStringProp()

    abstract val dataClass: Class<T>

    /** READY unless calculating or failed. */
    var state: XdReportState
        get() = stateName?.let { XdReportState.valueOf(it) } ?: XdReportState.READY
        set(value) {
            stateName = value.name
        }

    /** Its projects whose issues the current user may read. */
    val readableProjects get() = projects.asSequence().filter { xdLoggedInUser.hasPermissionInProject(Permission.READ_ISSUE, it) }.toList()

    /** Read by its owner, the users it is shared with, and low-level admins. */
    fun canRead(user: XdUser = xdLoggedInUser) = owner == user || user in sharedWith.toList() || user.hasPermission(Permission.ADMIN_READ_APP)

    fun isPinned(user: XdUser) = user in pinnedBy.toList()

    fun setPinned(pinned: Boolean, user: XdUser) = if (pinned) pinnedBy.add(user) else pinnedBy.remove(user)
}
