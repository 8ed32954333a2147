/*
 * Turns the store's change sets into issue events. EventIssueListener installs a callback on
 * MemoryStore when it is constructed. Each callback gets pairs of an entity id and its data before
 * the change, reads the data after the change from the store, and dispatches on the entity's type.
 * A per-thread counter suppresses recording: addIgnoreThread and removeIgnoreThread must be paired
 * on the same thread, and events are skipped while the count is above zero.
 */
package jetbrains.charisma.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityData
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.persistent.XdEvent
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/** Records the changes of issues as events, but for those of the threads it is told to ignore. */
interface IEventIssueListener {
    /**
     * Each call must be matched by removeIgnoreThread on the same thread.
     */
    fun addIgnoreThread()

    fun removeIgnoreThread()
}

/**
 * On each flush, writes an event for each change of an issue's summary, description, markdown flag or resolved
 * time, project, permitted group, custom field values and links; of the tags and sprints that hold it; and for each
 * comment, attachment and work item added to it.
 */
@Component("eventIssueListener")
class EventIssueListener : IEventIssueListener {
    /**
     * A counter rather than a flag lets ignore sections nest: two adds need two removes before
     * recording resumes.
     */
    private val ignored = ThreadLocal.withInitial { 0 }

    val isIgnoredThread get() = ignored.get() > 0

    init {
        // When the flushing thread is ignored, the whole change set is skipped. The data before
        // the change comes with it; the data after is read from the store.
        MemoryStore.onChanges = { changes -> if (!isIgnoredThread) changes.forEach { (id, before) -> record(id, before, MemoryStore.dataOf(id)) } }
    }

    override fun addIgnoreThread() = ignored.set(ignored.get() + 1)

    override fun removeIgnoreThread() = ignored.set(ignored.get() - 1)

    /**
     * These links get their own categories; other issue links are matched by prefix in
     * issueChanged.
     */
    private val linkCategories = mapOf("project" to "projectCategory", "permittedGroup" to "issueVisibilityCategory")

    private fun record(id: EntityId, before: EntityData?, after: EntityData?) {
        // Gives the issue that the data links to under "issue", provided it still resolves to an
        // issue.
        val issueOf = { data: EntityData? -> data?.links?.get("issue")?.firstOrNull()?.let { issue(it) } }
        // The type comes from the data after the change, or from the data before it for a removed
        // entity; with neither, nothing is recorded. Issues produce events only when both exist,
        // so creating or removing an issue records nothing here.
        when ((after ?: before ?: return).type) {
            "Issue" -> if (before != null && after != null) issueChanged(issue(id)!!, before, after)
            "IssueTag" -> holderChanged(id, before, after, "tagsCategory", "tags")
            "Sprint" -> holderChanged(id, before, after, "sprintCategory", "sprints")
            "IssueComment", "IssueAttachment" -> issueOf(after)?.takeIf { before == null || issueOf(before) != it }?.let { issue ->
                val comment = after!!.type == "IssueComment"
                // A comment or attachment counts as added when it is new or has moved to another
                // issue. Comments get a null category.
                XdEvent.new(issue, issue, if (comment) null else "attachmentsCategory", if (comment) "comments" else "attachments") {
                    added.add(entity(id)!!)
                }
            }
            "IssueWorkItem" -> if (before == null) issueOf(after)?.let { XdEvent.new(it, entity(id)!!, "workItemCategory", null, XdEventType.ADD) }
        }
    }

    private fun issueChanged(issue: XdIssue, before: EntityData, after: EntityData) {
        // These properties are compared by value. A summary changing from "A" to "B" gives one
        // event with oldValue "A" and newValue "B".
        for (name in listOf("summary", "usesMarkdown", "resolved")) {
            val (old, new) = before.properties[name] to after.properties[name]
            if (old != new) XdEvent.new(issue, issue, null, name) { setValues(old, new) }
        }
        val (old, new) = before.blobs["description"] to after.blobs["description"]
        if (old != new) XdEvent.new(issue, issue, null, "description") { setValues(old, new) }
        // Taking the union of link names means a link that appears or disappears entirely is still
        // compared.
        for (name in before.links.keys + after.links.keys) {
            val removed = before.links[name].orEmpty() - after.links[name].orEmpty()
            val added = after.links[name].orEmpty() - before.links[name].orEmpty()
            if (removed.isEmpty() && added.isEmpty()) continue
            when {
                name in linkCategories -> XdEvent.new(issue, issue, linkCategories[name], name) { links(removed, added) }
                // Custom field values are stored as links named "field:" plus the prototype id, so
                // the event's member is that id.
                name.startsWith("field:") -> XdEvent.new(issue, issue, "customFieldCategory", name.removePrefix("field:")) { links(removed, added) }
                name.startsWith("link:") -> {
                    // A link change is recorded on both ends: as outward on this issue, and on
                    // each added or removed issue with this issue as the value.
                    XdEvent.new(issue, issue, "linksCategory", name) { outward = true; links(removed, added) }
                    for ((others, isAdded) in listOf(removed to false, added to true)) others.mapNotNull { issue(it) }.forEach { other ->
                        XdEvent.new(other, other, "linksCategory", name) { (if (isAdded) this.added else this.removed).add(issue) }
                    }
                }
            }
        }
    }

    /** A change of the issues a tag or a sprint holds, as an event of each issue. */
    private fun holderChanged(id: EntityId, before: EntityData?, after: EntityData?, category: String, member: String) {
        // Tags and sprints hold issues through their "issues" link. A new or removed holder is
        // compared against an empty set.
        val old = before?.links?.get("issues").orEmpty()
        val new = after?.links?.get("issues").orEmpty()
        // If the store no longer finds the holder, no events are written.
        val holder = entity(id) ?: return
        (old - new).mapNotNull { issue(it) }.forEach { XdEvent.new(it, it, category, member) { removed.add(holder) } }
        (new - old).mapNotNull { issue(it) }.forEach { XdEvent.new(it, it, category, member) { added.add(holder) } }
    }

    /**
     * Stores the raw old and new values on the event's entity.
     */
    private fun XdEvent.setValues(old: Comparable<*>?, new: Comparable<*>?) {
        entity.setProperty("oldValue", old)
        entity.setProperty("newValue", new)
    }

    private fun XdEvent.links(removed: Set<EntityId>, added: Set<EntityId>) {
        // Ids that no longer resolve to an entity are dropped.
        removed.mapNotNull { entity(it) }.forEach { this.removed.add(it) }
        added.mapNotNull { entity(it) }.forEach { this.added.add(it) }
    }

    /**
     * The lookup goes through the string form of the id.
     */
    private fun entity(id: EntityId): XdEntity? = MemoryStore.findById(id.toString())?.toXd()

    /**
     * Returns null for ids that are not issues.
     */
    private fun issue(id: EntityId) = entity(id) as? XdIssue
}
