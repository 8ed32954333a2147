/*
 * Bridges raw Exodus Entity handles and the typed Xd entity layer. Each helper converts its
 * arguments with toXd, delegates to a typed call and, where it returns something, hands back a
 * plain Entity through .entity. @JvmStatic makes the helpers callable as static methods from Java.
 * The class keeps no state between calls, so the helpers can be called in any order.
 */
package jetbrains.youtrack.rest

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.sortedFields
import jetbrains.charisma.customfields.predefined.SuppliedField
import jetbrains.charisma.persistent.issue.WatchersCalculator
import jetbrains.charisma.persistent.issue.WatchersCalculatorFactory
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.service.issueByIdProvider
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.XdVisibilityEntity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.attachment.addAttachment
import jetbrains.youtrack.persistent.tag.watch
import jetbrains.youtrack.security.securityCacheContainer

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.query.firstOrNull

import org.apache.commons.fileupload.disk.DiskFileItem

class OldImportUtil {
    companion object {
        @JvmStatic
        fun waitForPermissionCacheRecalculation() {
            // flush is called before blocking on the security cache, so changes made earlier in
            // the same unit of work are pushed out before the wait begins.
            flush()
            securityCacheContainer.waitForPermissionCacheRecalculation()
        }

        @JvmStatic
        fun watchIssue(issue: Entity, user: Entity) {
            watch(issue.toXd(), user.toXd())
        }

        @JvmStatic
        fun addAttachment(issue: Entity, attachment: Entity) {
            issue.toXd<XdIssue>().addAttachment(attachment.toXd())
        }

        @JvmStatic
        fun getPermittedGroup(issue: Entity): Entity? = (issue.toXd() as XdIssue).permittedGroup.firstOrNull()?.entity

        @JvmStatic
        fun setPermittedGroup(entity: Entity, group: Entity?) {
            (entity.toXd<XdEntity>() as? XdVisibilityEntity)?.run {
                permittedGroup.clear() // todo: why do we remove permitted group if group == null?
                if (group != null) {
                    val xdPermittedGroup = group.toXd<XdUserGroup>()
                    // The all-users group is never stored as a permitted group. Choosing it means
                    // the entity has no group restriction after the clear above.
                    if (!xdPermittedGroup.allUsersGroup) {
                        permittedGroup.add(xdPermittedGroup)
                    }
                }
            }
        }

        @JvmStatic
        fun getFieldPresentation(field: Entity, value: Any?): String? {
            // The value may be null and is passed to the project field's renderer as is, at API
            // detail level.
            return field.toXd<XdProjectCustomField>().valueRenderer.render(value, DetalizationLevel.API)
        }

        @JvmStatic
        fun getIssueFromId(id: String?): Entity? = issueByIdProvider.getIssueById(id)

        @JvmStatic
        fun getProjectField(suppliedField: SuppliedField, project: Entity): Entity? {
            // Returns null when the supplied field has no counterpart in the given project.
            return suppliedField.getProjectField(project.toXd())?.entity
        }

        @JvmStatic
        fun createComment(text: String, author: Entity, issue: Entity): Entity {
            // Creates a new comment linked to the issue and the author, and returns its raw Entity
            // handle.
            return XdIssueComment.new(text, issue.toXd(), author.toXd<XdUser>()).entity
        }

        @JvmStatic
        fun getSortedFields(project: Entity): Iterable<Entity> = project.toXd<XdProject>().sortedFields.entityIterable

        @JvmStatic
        fun getWatchersCalculator(issue: Entity): WatchersCalculator = WatchersCalculatorFactory.create(issue.toXd())

        @JvmStatic
        fun createAttachment(file: DiskFileItem): Entity {
            return XdIssueAttachment.new(file).entity
        }
    }
}
