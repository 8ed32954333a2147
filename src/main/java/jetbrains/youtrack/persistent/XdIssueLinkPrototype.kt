package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/**
 * A type of issue links: the source issue links its targets under "link:" and the type's id; an undirected
 * type reads the same both ways.
 */
class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdIssueLinkPrototype>() {
        fun find(name: String) = query(XdIssueLinkPrototype::name eq name).firstOrNull()

        /** The built-in types of the initial data. */
        fun createDefaults() {
            listOf(Triple("Relates", "relates to", null), Triple("Depend", "depends on", "is required for"),
                Triple("Duplicate", "duplicates", "is duplicated by"), Triple("Subtask", "parent for", "subtask of")).forEach { (name, outward, inward) ->
                new {
                    this.name = name
                    sourceToTarget = outward
                    targetToSource = inward
                    directed = inward != null
                    aggregation = name == "Subtask"
                    isReadOnly = true
                }
            }
        }
    }

    var name by xdRequiredStringProp(unique = true)
    /** The outward name: the source "depends on" the target. */
    var sourceToTarget by xdRequiredStringProp()
    /** The inward name: the target "is required for" the source. */
    var targetToSource by xdStringProp()
    var directed by xdBooleanProp()
    /** The source holds its targets, as a parent its subtasks. */
    var aggregation by xdBooleanProp()
    /** Set on the built-in types. */
    var isReadOnly by xdBooleanProp()

    private val linkName get() = "link:$entityId"

    fun link(source: XdIssue, target: XdIssue) = source.entity.addLink(linkName, target.entity)

    fun targets(source: XdIssue): List<XdIssue> = source.entity.getLinks(linkName).map { it.toXd() }

    fun sources(target: XdIssue): List<XdIssue> = MemoryStore.linkedTo(linkName, target.entity, XdModel.subtypes(XdIssue::class.java)).map { it.toXd() }

    val usagesCount get() = XdIssue.all().asSequence().sumOf { targets(it).size }

    /** Deletes the type with its links. */
    override fun delete() {
        XdIssue.all().asSequence().forEach { source -> targets(source).forEach { source.entity.deleteLink(linkName, it.entity) } }
        super.delete()
    }
}
