package jetbrains.charisma.links

import jetbrains.charisma.links.persistent.LinkSourceTarget
import jetbrains.charisma.persistent.link.Link
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

/** The issue's links, both ways, to issues the current user may read and that are not drafts or deleted. */
fun XdIssue.getAccessibleNonDraftLinks(): List<Link> = XdIssueLinkPrototype.all().asSequence().flatMap { type ->
    type.targets(this).map { Link(type, this, it, true) } + type.sources(this).map { Link(type, this, it, false) }
}.filter { !it.to.isDraft && !it.to.deleted && it.to.isAccessible(Operation.READ) }.toList()

/** Every link from one of the issues, by type. */
fun selectLinks(issues: XdQuery<XdIssue>): Iterable<LinkSourceTarget> = XdIssueLinkPrototype.all().asSequence().flatMap { type ->
    issues.asSequence().flatMap { source -> type.targets(source).map { LinkSourceTarget(source, it, type) } }
}.toList()
