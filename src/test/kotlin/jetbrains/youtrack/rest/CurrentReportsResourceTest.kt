/*
 * Tests the report resource under /current/reports. `report` creates each report directly in the
 * in-memory store, and `data` reads it back over REST with only its reportData field requested.
 * The first test builds two issues, changes one of them and logs work on it, then checks one data
 * fragment per report kind and the order of the report list. The second test checks three things:
 * recalculation after a new issue, pinning by each user, and that a user needs both the
 * READ_REPORT permission and a share before the report is visible.
 */
package jetbrains.youtrack.rest

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.reports.impl.XdReport
import jetbrains.youtrack.reports.impl.agile.burndown.XdBurndownReport
import jetbrains.youtrack.reports.impl.agile.cumulative.XdCumulativeFlowReport
import jetbrains.youtrack.reports.impl.distribution.flat.XdFlatDistributionReport
import jetbrains.youtrack.reports.impl.distribution.matrix.XdMatrixReport
import jetbrains.youtrack.reports.impl.distribution.transition.XdAbstractTransitionReport
import jetbrains.youtrack.reports.impl.elka.XdElkaReport
import jetbrains.youtrack.reports.impl.history.interval.XdAbstractIntervalReport
import jetbrains.youtrack.reports.impl.history.rate.XdRateReport
import jetbrains.youtrack.reports.impl.time.simple.XdTimeReport
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CurrentReportsResourceTest {
    private val root = Client()
    /**
     * Base path for both the report list and single reports, which are addressed as
     * "$reports/<entity id>".
     */
    private val reports = "/current/reports"

    /** A report of root's over the project, by Priority and then by Type. */
    private fun <R : XdReport<*>> report(type: XdEntityType<R>, name: String, project: String) = MemoryStore.transactional {
        // Runs in its own transaction and returns the entity id string, which is also the id used
        // in REST paths. The user and project lookups use !!, so a missing root user or project
        // throws. The prototype lookups are not forced, so a missing field would simply be stored
        // as null.
        type.new {
            this.name = name
            owner = XdUser.findUser("root")!!
            projects.add(XdProject.findByKey(project)!!)
            field = XdCustomFieldPrototype.findPrototype("Priority")
            secondField = XdCustomFieldPrototype.findPrototype("Type")
        }.entityId.toString()
    }

    private fun data(id: String) = root.get("$reports/$id?fields=reportData", json = true).body

    @Test
    fun `each kind of report gives its data, calculated from the project's issues`() {
        newProject("REP")
        val a = root.newIssue("REP", "summary=a&priority=Major&type=Bug")
        root.newIssue("REP", "summary=b&priority=Minor&type=Bug")
        // The two commands take issue a from Open to Fixed and lift its priority from Major to
        // Critical. That change is the "Major → Critical" transition expected below.
        root.call("POST", "/issue/$a/execute?command=State%20Open")
        root.call("POST", "/issue/$a/execute?command=State%20Fixed%20Critical")
        // Logs a 90-minute work item by root, which the time report must show as "1h 30m".
        MemoryStore.transactional { XdIssueWorkItem.new(issueByIdProvider.getIssueById(a)!!.toXd(), XdUser.findUser("root")!!, 0) { duration = 90 } }
        // Maps each report's id to a substring its data must contain. Worked from the setup: a is
        // Critical Bug and b is Minor Bug. So the matrix's Bug row is [1,0,0,1] over Critical,
        // Major, Normal, Minor. Created is 2 (both issues), resolved is 1 (a), remaining is 1 (b),
        // and the cumulative flow has Critical 1 and Minor 1.
        val expected = mapOf(
            report(XdFlatDistributionReport, "Flat", "REP") to """{"name":"Critical","value":{"value":1,"presentation":"1"},"query":"project: REP Priority: {Critical}"}""",
            report(XdAbstractTransitionReport, "Transitions", "REP") to """{"name":"Major → Critical","value":{"value":1,"presentation":"1"},"query":null}""",
            report(XdMatrixReport, "Matrix", "REP") to """"xcolumns":["Critical","Major","Normal","Minor"],"ycolumns":["Bug","Feature","Task"],"counts":[[1,0,0,1],""",
            report(XdElkaReport, "Elka", "REP") to """{"name":"Critical","size":1,"columns":[{"name":"Bug","value":"1","query":"Type: {Bug}"}""",
            report(XdAbstractIntervalReport, "Interval", "REP") to """"counts":{"created":2}""",
            report(XdRateReport, "Rate", "REP") to """"counts":{"resolved":1}""",
            report(XdBurndownReport, "Burndown", "REP") to """"counts":{"remaining":1}""",
            report(XdCumulativeFlowReport, "Cumulative", "REP") to """"counts":{"Critical":1,"Minor":1}""",
            report(XdTimeReport, "Time", "REP") to """"perUser":true,"rows":[{"name":"root","time":{"value":90,"presentation":"1h 30m"}}]""")
        for ((id, shown) in expected) {
            assertFalse(root.get("$reports/$id", json = true).body.contains("\"reportData\":{"))
            // The second argument is the failure message, so a mismatch prints the whole data
            // body.
            assertTrue(data(id).contains(shown), data(id))
        }
        // Pulls each report name that is directly followed by its type from the list JSON. The
        // list must be sorted by name, and containsAll lets extra reports in the shared store
        // pass.
        val names = Regex(""""name":"([A-Za-z]+)","type"""").findAll(root.get(reports, json = true).body).map { it.groupValues[1] }.toList()
        assertEquals(names.sorted(), names)
        assertTrue(names.containsAll(listOf("Flat", "Time")))
    }

    @Test
    fun `a report is recalculated, pinned by each user, and read by its owner and those it is shared with`() {
        newProject("REQ")
        root.newIssue("REQ", "summary=a&priority=Major")
        val id = report(XdFlatDistributionReport, "Recalculated", "REQ")
        // Right after creation the report counts the single Major issue.
        assertTrue(data(id).contains(""""name":"Major","value":{"value":1,"""))
        root.newIssue("REQ", "summary=b&priority=Major")
        // The count does not change on its own when the second Major issue is added; it changes
        // only after this recalculate call.
        assertEquals(200, root.call("PUT", "$reports/$id/recalculate").status)
        var waited = 0
        // Polls for at most 50 sleeps of 100 ms, because recalculation finishes after the PUT
        // returns. The post-increment stops the loop once waited reaches 50, and the next assert
        // then fails.
        while (!data(id).contains(""""name":"Major","value":{"value":2,""") && waited++ < 50) Thread.sleep(100)
        assertTrue(data(id).contains(""""name":"Major","value":{"value":2,"""))

        // The first toggle by root pins the report for root.
        assertTrue(root.call("PUT", "$reports/$id/togglePinned", json = true).body.contains(""""pinned":true"""))
        val user = newUser("rep-user")
        // A user with no report permission is refused even the list.
        assertEquals(403, user.get(reports, json = true).status)
        newGroupWith("rep-readers", "READ_REPORT")
        root.call("POST", "/admin/user/rep-user/group/rep-readers")
        // READ_REPORT alone gives an empty list and a 403 on the report, because the report is
        // neither owned by nor shared with this user.
        assertEquals("[]", user.get(reports, json = true).body)
        assertEquals(403, user.get("$reports/$id", json = true).status)
        // Sharing is done in the store; tryFindById with !! throws if the id does not resolve.
        MemoryStore.transactional { tryFindById(XdReport, id)!!.sharedWith.add(XdUser.findUser("rep-user")!!) }
        // Once shared, the report is listed as READY but unpinned for rep-user, even though root
        // pinned it, so pinning is kept per user.
        assertTrue(user.get(reports, json = true).body.contains(""""name":"Recalculated","type":"FlatDistributionReport","state":"READY","pinned":false"""))
        // The second toggle by root flips root's pin back to false.
        assertTrue(root.call("PUT", "$reports/$id/togglePinned", json = true).body.contains(""""pinned":false"""))
    }
}
