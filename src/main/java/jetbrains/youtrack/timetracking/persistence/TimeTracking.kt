package jetbrains.youtrack.timetracking.persistence

import java.time.DayOfWeek
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** Time spent on an issue: the work day (UTC milliseconds) and the minutes. */
class XdIssueWorkItem(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssueWorkItem>() {
        fun new(issue: XdIssue, author: XdUser, date: Long, init: XdIssueWorkItem.() -> Unit) = new {
            this.issue = issue
            this.author = author
            this.date = date
            created = System.currentTimeMillis()
            init()
        }
    }

    var issue: XdIssue by xdLink0_1()
    var author: XdUser by xdLink0_1()
    var date by xdLongProp()
    var duration by xdIntProp()
    var created by xdLongProp()
    var updated by xdNullableLongProp()
    var description by xdStringProp()
    var type: XdWorkItemType? by xdLink0_1()

    /** Read with READ_WORK_ITEM where the issue is readable; changed by its author who may create work items, or with CREATE_NOT_OWN_WORK_ITEM. */
    fun isAccessible(operation: Operation): Boolean {
        val user = xdLoggedInUser
        val project = issue.project
        return issue.isAccessible(Operation.READ) && if (operation == Operation.READ) user.hasPermissionInProject(Permission.READ_WORK_ITEM, project)
        else user.hasPermissionInProject(Permission.CREATE_NOT_OWN_WORK_ITEM, project) ||
            author == user && user.hasPermissionInProject(Permission.CREATE_WORK_ITEM, project)
    }

    override fun beforeFlush() {
        updated = System.currentTimeMillis()
    }
}

/** The issue's work items by their work day. */
fun XdIssue.getWorkItems(): Iterable<XdIssueWorkItem> = XdIssueWorkItem.query(XdIssueWorkItem::issue eq this).asSequence().sortedBy { it.date }.toList()

/** A kind of work, such as Development; the types attached to new projects are autoAttached. */
class XdWorkItemType(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdWorkItemType>() {
        fun createDefaults() = listOf("Development", "Testing").forEach { new { name = it; autoAttached = true } }
    }

    var name by xdRequiredStringProp(unique = true)
    var autoAttached by xdBooleanProp()
}

/** A project's time tracking: whether it is on, the work types allowed, and the fields of estimates and spent time. */
class XdTimeTrackingSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdTimeTrackingSettings>()

    var project: XdProject by xdLink0_1()
    var enabled by xdBooleanProp()
    val workItemTypes by xdLink0_N<XdWorkItemType>()
    var estimate: XdProjectCustomField? by xdLink0_1()
    var spentTime: XdProjectCustomField? by xdLink0_1()
}

/** Made on first use, off, with the work types attached to new projects. */
val XdProject.timeTrackingSettings: XdTimeTrackingSettings
    get() = XdTimeTrackingSettings.query(XdTimeTrackingSettings::project eq this).firstOrNull() ?: XdTimeTrackingSettings.new {
        project = this@timeTrackingSettings
        XdWorkItemType.filter { it.autoAttached }.asSequence().forEach { workItemTypes.add(it) }
    }

/** The length of a work day and week, and the days worked (names of java.time.DayOfWeek, comma-separated). */
class XdWorkTimeSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdWorkTimeSettings>()

    var minutesADay by xdIntProp()
    var daysAWeek by xdIntProp()
    var workDays by xdStringProp()

    val workDaysOfWeek: Iterable<DayOfWeek>? get() = workDays?.split(',')?.map { DayOfWeek.valueOf(it.trim()) }

    /** The minutes as weeks, days, hours and minutes of work, such as "1w 2d 3h 4m"; "0m" for none. */
    fun format(minutes: Int): String {
        val day = minutesADay.coerceAtLeast(1)
        val week = day * daysAWeek.coerceAtLeast(1)
        return listOf(minutes / week to "w", minutes % week / day to "d", minutes % day / 60 to "h", minutes % 60 to "m")
            .filter { it.first > 0 }.joinToString(" ") { "${it.first}${it.second}" }.ifEmpty { "0m" }
    }
}
