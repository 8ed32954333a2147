/*
 * Builds new projects: the with methods store settings on the builder and return it, so calls can
 * be chained, and buildProject creates the project from them. After the project is made, it gets a
 * field for each auto-attached prototype. Each access to DefaultProjectTemplate.projectBuilder
 * returns a fresh builder, so callers never share settings.
 */
package jetbrains.charisma.persistent

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.leader
import kotlinx.dnq.query.asSequence

/** Builds a project with a field for each prototype that is attached to every new project. */
class ProjectBuilder {
    private var name = ""
    private var shortName = ""
    private var leader: XdUser? = null
    private var description: String? = null
    /**
     * With the default 0 and a field that counts up from lastIssueNumber, the first issue would be
     * number 1.
     */
    private var startingNumber = 0L

    fun withName(name: String) = apply { this.name = name }

    fun withShortName(shortName: String) = apply { this.shortName = shortName }

    fun withLeader(leader: XdUser) = apply { this.leader = leader }

    fun withDescription(description: String?) = apply { this.description = description }

    /** The number before the first issue's. */
    fun withStartingNumber(n: Long) = apply { startingNumber = n }

    fun buildProject() = XdProject.new {
        name = this@ProjectBuilder.name
        shortName = this@ProjectBuilder.shortName
        description = this@ProjectBuilder.description
        lastIssueNumber = startingNumber
        // The leader is read when buildProject runs, so without withLeader the user logged in at
        // that moment becomes leader.
        leader = this@ProjectBuilder.leader ?: xdLoggedInUser
    }.also { project ->
        XdCustomFieldPrototype.all().asSequence().filter { it.defaults.autoAttached }.forEachIndexed { i, prototype ->
            prototype.type.createProjectField(prototype, project).ordinal = i
        }
    }
}

object DefaultProjectTemplate {
    val projectBuilder get() = ProjectBuilder()
}

val defaultProjectTemplate = DefaultProjectTemplate
