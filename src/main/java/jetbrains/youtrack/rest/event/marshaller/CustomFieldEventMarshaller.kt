/*
 * Converts custom-field change events into REST change objects, finding the field prototype from
 * the event's member name. marshall reports each removed and added value either as a REST bean for
 * user, group and bundle fields (chosen by beanOf) or as the event's text presentation.
 * marshallCompat always uses the text presentation and keeps only the field's presentation name.
 * Both walk the event's changes through handleChanges, putting a value into the removed list when
 * its status is negative and into the added list otherwise. If no prototype is found, both return
 * null, and only marshallCompat logs an error.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType
import jetbrains.charisma.customfields.complex.group.GroupFieldType
import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internal.collections.runtime.backports.LinkedList
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.api.oldRest.OldRestBundleService
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.event.category.getPresentation
import jetbrains.youtrack.event.category.handleChanges
import jetbrains.youtrack.event.rollback.getDebugInfo
import jetbrains.youtrack.rest.event.ChangeFieldVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.CustomFieldChangeVO
import jetbrains.youtrack.rest.group.UserGroupRef
import jetbrains.youtrack.rest.user.beans.UserRef
import kotlinx.dnq.toXd
import mu.KLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class CustomFieldEventMarshaller : EventMarshaller {

    @Autowired
    private lateinit var oldRestBundleService: OldRestBundleService

    @Autowired
    private lateinit var customFieldCategory: EventCategory

    override fun getCategory() = customFieldCategory

    override fun marshall(event: Event): ChangeVO? {
        // A missing member name becomes an empty id. When no prototype matches, the event is
        // dropped without the error log that marshallCompat writes.
        val prototype = XdAbstractCustomFieldPrototype.findPrototypeById(event.memberName
                ?: "") ?: return null
        // Resolved once per event, so the field type is checked once rather than for every changed
        // value.
        val beanCreator = beanOf(prototype)
        val getPresentation = { value: Any? -> event.getPresentation(prototype, value) }
        val removed = LinkedList<Any?>()
        val added = LinkedList<Any?>()
        event.handleChanges(prototype) { value, status, _ ->
            val presentation: Any? = if (beanCreator == null) getPresentation(value) else beanCreator(value)
            when {
                // Example: a value with status -1 goes to removed, while status 0 or 1 goes to
                // added.
                status < 0 -> removed.add(presentation)
                else -> added.add(presentation)
            }
        }
        return CustomFieldChangeVO(removed, added, prototype, event)
    }

    override fun marshallCompat(event: Event): CompatibleFieldVO? {
        val prototype = XdAbstractCustomFieldPrototype.findPrototypeById(event.memberName ?: "")
        if (prototype == null) {
            logger.error { "Skip marshalling of corrupted custom field event ${event.getDebugInfo()}, event refers to the null prototype" }
            return null
        }
        val removed = LinkedList<String?>()
        val added = LinkedList<String?>()
        event.handleChanges(prototype) { value, status, _ ->
            val presentation: String? = event.getPresentation(prototype, value)
            when {
                status < 0 -> removed.add(presentation)
                else -> added.add(presentation)
            }
        }
        // Unlike marshall, the result carries only the field's presentation name and plain
        // strings, not the prototype or the event.
        return ChangeFieldVO(prototype.presentation, removed, added)
    }

    // REST bean factory for entity-valued field types; null means the plain presentation is used
    private fun beanOf(prototype: XdAbstractCustomFieldPrototype): ((Any?) -> Any?)? {
        // Bundle values are passed to oldRestBundleService even when the cast to Entity fails, so
        // it receives null in that case. Any other field type yields no factory.
        return when (prototype.type) {
            is UserFieldType -> { entity: Any? -> (entity as? Entity)?.let { UserRef(it.toXd<XdUser>()) } }
            is GroupFieldType -> { entity: Any? -> (entity as? Entity)?.let { UserGroupRef(it.toXd<XdUserGroup>()) } }
            is BundleCustomFieldType -> { entity: Any? -> oldRestBundleService.newFieldBean(entity as? Entity) }
            else -> null
        }
    }

    companion object : KLogging()
}
