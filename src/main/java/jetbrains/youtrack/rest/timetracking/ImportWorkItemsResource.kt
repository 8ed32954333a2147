/*
 * Imports a list of time-tracking work items into one issue through a REST PUT and answers with an
 * ImportReport, sent as 400 when the report has failed. put checks the permission and the
 * project's time-tracking switch. It then runs normalizeWorkItems, which folds non-positive
 * durations into the items before them, and hands each item that survives to processItem, which
 * validates it, creates the persistent work item and records an import event. Events on the issue
 * listener are ignored for the calling thread between addIgnoreThread and removeIgnoreThread, and
 * the finally block keeps the two calls paired.
 */
package jetbrains.youtrack.rest.timetracking

import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

import jetbrains.charisma.event.IEventIssueListener
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.admin.ImportUtil
import jetbrains.youtrack.api.events.EventImporter
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.rest.security.HasPermissionSecurityConstraint
import jetbrains.youtrack.rest.timetracking.pojo.WorkItem
import jetbrains.youtrack.restImport.ImportReport
import jetbrains.youtrack.restImport.ItemReport
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings

import kotlinx.dnq.query.contains
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

import org.springframework.stereotype.Component

@Transactional
@Path("/import/issue/{issue}/workitems")
@Produces("application/json;charset=UTF-8", "application/xml;charset=UTF-8")
@Component(value = "old.timetracking.rest.ImportWorkItemsResource")
class ImportWorkItemsResource : Resource {

  /**
   * Both services are fetched from the ServiceLocator on every access rather than stored in a
   * field.
   */
  private val eventImporter: EventImporter
    get() = ServiceLocator.getBean("eventImporter") as EventImporter

  private val eventIssueListener: IEventIssueListener
    get() = ServiceLocator.getBean("eventIssueListener") as IEventIssueListener

  private val WorkItem.durationOrZero get() = this.duration ?: 0

  @PUT
  fun put(
    @PathParam("issue") @Transformer("xdIssueById") issue: XdIssue,
    items: List<WorkItem>): Response {
    // The permission is UPDATE_PROJECT on the issue's project, not a permission on the issue
    // itself.
    HasPermissionSecurityConstraint.check(Permission.UPDATE_PROJECT, issue.project.entity)
    val report = ImportReport()
    if (!issue.project.timeTrackingSettings.enabled) {
      report.setGeneralError("Time tracking is disabled for this project.")
    } else {
      // The finally block removes this again, so the thread is no longer ignored even when
      // normalizing, an item or flush throws.
      eventIssueListener.addIgnoreThread()
      try {
        ImportUtil.doImport {
          for (item in normalizeWorkItems(items)) {
            report.add(processItem(issue, item))
          }
        }
        flush()
      } catch (e: IllegalArgumentException) {
        report.setGeneralError(e.message)
      } finally {
        eventIssueListener.removeIgnoreThread()
      }
    }

    val builder = if (report.isFailed) Response.status(Response.Status.BAD_REQUEST) else Response.ok()
    return builder.entity(report).build()

  }

  private fun normalizeWorkItems(items: List<WorkItem>): List<WorkItem> {
    // When every duration is positive, the list is returned untouched; an empty list also takes
    // this path.
    if (items.all { it.durationOrZero > 0 }) {
      return items
    }

    val total = items.fold(0) { acc, item -> acc + item.durationOrZero }
    if (total < 0) {
      throw IllegalArgumentException("Work items total should be non-negative")
    }
    // Non-positive items are dropped; the negative total is deducted from the trailing positive items.
    // Items with no duration stay, so that processItem reports them.
    val normalizedItems = items.filterNot { it.duration != null && it.durationOrZero <= 0 }.toMutableList()
    // debt is the sum of the negative durations only, and zero durations drop without adding to
    // it. Example: for 30, 20, -25 the debt is -25; 20 - 25 is not positive, so that item is
    // removed and the debt becomes -5, then 30 becomes 25, leaving a single item of 25.
    var debt = items.filter { it.durationOrZero < 0 }.fold(0) { acc, item -> acc + item.durationOrZero }
    while (debt != 0) {
      // Items without a duration are skipped here; because the total is non-negative, the positive
      // durations cover the debt and the loop ends.
      val lastPositive = normalizedItems.last { it.duration != null }
      if (lastPositive.durationOrZero + debt > 0) {
        // This changes the caller's WorkItem object in place.
        lastPositive.duration = lastPositive.durationOrZero + debt
        debt = 0
      } else {
        // A result of exactly zero also removes the item, so durations 10 and -10 leave an empty
        // list.
        normalizedItems.remove(lastPositive)
        debt += lastPositive.durationOrZero
      }
    }
    return normalizedItems

  }

  /**
   * Fields are checked in a fixed order, and the method returns at the first failure, so each
   * ItemReport names at most one problem.
   */
  private fun processItem(issue: XdIssue, item: WorkItem): ItemReport {
    val itemReport = ItemReport()
    if (item.author == null) {
      itemReport.requireField("author")
      return itemReport
    }
    val login = item.author?.login
    if (login == null) {
      itemReport.requireField("author.login")
      return itemReport
    }

    val author = XdUser.findUser(login)
    if (author == null) {
      itemReport.unknownValue("author.login", login)
      return itemReport
    }

    if (item.date == null) {
      itemReport.requireField("date")
      return itemReport
    }

    if (item.duration == null) {
      itemReport.requireField("duration")
      return itemReport
    }

    var type: XdWorkItemType? = null
    // An id takes precedence over a name. A work type with neither leaves type null, and the item
    // is saved untyped. A type that is found must also be one of the project's allowed types.
    item.worktype?.run {
      if (this.id != null) {
        type = tryFindById(XdWorkItemType, this.id!!)
        if (type == null) {
          itemReport.unknownValue("worktype.id", this.id)
          return itemReport
        }
      } else if (this.name != null) {
        type = XdWorkItemType.filter { it.name eq this@run.name }.firstOrNull()
        if (type == null) {
          itemReport.unknownValue("worktype.name", this.name)
          return itemReport
        }
      }
      if (type != null && type !in issue.project.timeTrackingSettings.workItemTypes) {
        itemReport.unknownValue("worktype", type?.name)
        return itemReport
      }
    }

    val workItem = XdIssueWorkItem.new(issue, author, item.date!!) {
      duration = item.duration!!
      // created falls back to the work date when it is not supplied.
      created = item.created ?: item.date!!
      description = item.description
      this.type = type
    }
    eventImporter.importAddEvent(issue.entity, workItem.entity, workItem.author.entity, workItem.created)

    // This flushes after each item, in addition to the flush that follows the whole loop in put.
    flush()
    return itemReport
  }
}
