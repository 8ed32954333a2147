/*
 * Builds the flat legacy XML form of one issue in a single constructor pass over a persistent
 * issue. Plain properties are copied directly. The predefined custom fields all go through one
 * shared lambda that checks READ access and renders the values at API detail. Comments, voters and
 * the permitted group are read through queries. JAXB omits attributes whose value is null, so a
 * field missing from the project, not accessible for READ, or empty produces no attribute at all.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.predefined.SuppliedField
import jetbrains.charisma.customfields.predefined.issueAffectedVersions
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.customfields.predefined.issueFixBuild
import jetbrains.charisma.customfields.predefined.issueFixVersions
import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.charisma.customfields.predefined.issueState
import jetbrains.charisma.customfields.predefined.issueSubsystem
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.comment.findAccessibleComments

import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.size

/**
 * The legacy flat form of an issue: its own fields and the predefined fields, as attributes; several values
 * are joined with commas.
 */
@XmlRootElement(name = "issue")
@XmlType(name = "IssueOld")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueOld() {
    @XmlAttribute(name = "id") var id: String? = null
    @XmlAttribute(name = "entityId") var entityId: String? = null
    @XmlAttribute(name = "projectShortName") var projectShortName: String? = null
    @XmlAttribute(name = "numberInProject") var numberInProject: Long? = null
    @XmlAttribute(name = "summary") var summary: String? = null
    @XmlAttribute(name = "description") var description: String? = null
    @XmlAttribute(name = "created") var created: Long? = null
    @XmlAttribute(name = "updated") var updated: Long? = null
    @XmlAttribute(name = "updaterName") var updaterName: String? = null
    @XmlAttribute(name = "resolved") var resolved: Long? = null
    @XmlAttribute(name = "reporterName") var reporterName: String? = null
    @XmlAttribute(name = "assigneeName") var assigneeName: String? = null
    @XmlAttribute(name = "priority") var priority: String? = null
    @XmlAttribute(name = "type") var type: String? = null
    @XmlAttribute(name = "state") var state: String? = null
    @XmlAttribute(name = "subsystem") var subsystem: String? = null
    @XmlAttribute(name = "affectsVersion") var affectsVersion: String? = null
    @XmlAttribute(name = "fixedVersion") var fixedVersion: String? = null
    @XmlAttribute(name = "fixedInBuild") var fixedInBuild: String? = null
    /**
     * These two are Int with a default of 0 rather than nullable, so both attributes are always
     * written, even for an issue with no comments or votes.
     */
    @XmlAttribute(name = "commentsCount") var commentsCount: Int = 0
    @XmlAttribute(name = "votes") var votes: Int = 0
    @XmlAttribute(name = "permittedGroup") var permittedGroup: String? = null

    /**
     * Call only on an issue whose project and reporter are set; both are dereferenced without a
     * null check.
     */
    constructor(issue: XdIssue) : this() {
        id = issue.idReadable
        entityId = issue.entityId.toString()
        projectShortName = issue.project.shortName
        numberInProject = issue.numberInProject
        summary = issue.summary
        description = issue.description
        created = issue.created
        updated = issue.updated
        // updatedBy may be null, in which case the updaterName attribute is left out.
        updaterName = issue.updatedBy?.login
        resolved = issue.resolved
        reporterName = issue.reporter.login
        // Returns null when the project has no such field or the field is not accessible for READ
        // in this issue. Otherwise it renders every value at API detail and joins them with a bare
        // comma: fix versions 1.0 and 2.0 give "1.0,2.0". An empty value list joins to an empty
        // string, which ifEmpty turns into null so the attribute is dropped.
        val value = { field: SuppliedField ->
            field.getProjectField(issue.project)?.takeIf { it.isAccessibleInIssue(Operation.READ, issue) }?.let { pcf ->
                pcf.prototype.getValues(issue).joinToString(",") { pcf.valueRenderer.render(it, DetalizationLevel.API) }.ifEmpty { null }
            }
        }
        assigneeName = value(issueAssignee)
        priority = value(issuePriority)
        type = value(issueType)
        state = value(issueState)
        subsystem = value(issueSubsystem)
        // Multi-valued fields such as affected and fix versions come out as one comma-joined
        // string through the lambda above.
        affectsVersion = value(issueAffectedVersions)
        fixedVersion = value(issueFixVersions)
        fixedInBuild = value(issueFixBuild)
        // count() walks the sequence that findAccessibleComments returns, so the number is that of
        // the accessible comments it yields.
        commentsCount = issue.findAccessibleComments().count()
        // size() is taken on the voters query rather than by loading the voters.
        votes = issue.voters.size()
        // Only one permitted group name is exposed, taken with firstOrNull; an issue with no
        // permitted group leaves the attribute out.
        permittedGroup = issue.permittedGroup.firstOrNull()?.name
    }
}
