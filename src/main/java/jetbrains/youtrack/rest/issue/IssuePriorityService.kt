/*
 * Turns a priority given as text into the value stored for a project's priority field. It returns
 * null when the text is null, when the project has no priority field, or when nothing matches.
 * Text the field accepts is converted by the field itself. Other text is read as an integer and
 * matched against the ordinals of the field bundle's children.
 */
package jetbrains.youtrack.rest.issue

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject

import kotlin.jvm.JvmStatic

import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

open class IssuePriorityService {
    companion object {
        /**
         * Lets Java callers invoke IssuePriorityService.parsePriorityValue without going through
         * the companion.
         */
        @JvmStatic
        fun parsePriorityValue(project: Entity, value: String?): Any? {
            return if (value == null) null else {
                // A project with no priority field makes the whole result null.
                issuePriority.getProjectField(project.toXd<XdProject>())?.run {
                    if (canSetValueString(value)) {
                        createValueFromString(value).run {
                            // Entity-backed results are unwrapped to their raw Entity so the
                            // result matches the Entity-based parameters; other values are
                            // returned as they are.
                            if (this is XdEntity) entity else this
                        }
                    } else {
                        try {
                            // For example, "2" returns the bundle child whose ordinal is 2, and
                            // "abc" throws here and yields null. A bundle that is not an
                            // XdFieldBundle also yields null.
                            value.toInt().let { intValue ->
                                val bundle = this.bundle
                                if (bundle is XdFieldBundle)
                                    bundle.children.query(XdField::ordinal eq intValue).firstOrNull()?.entity
                                else null
                            }
                        } catch (e: NumberFormatException) {
                            null
                        }
                    }
                }
            }
        }
    }
}
