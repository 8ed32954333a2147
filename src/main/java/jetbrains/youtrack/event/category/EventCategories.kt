/*
 * Registers the event categories as beans named after their methods, and adds two helpers for
 * custom-field events: one renders a value, the other walks the removed and added values. Most
 * categories are plain EventCategory. Links get LinksCategory and the legacy fields
 * LegacyCustomFieldCategory.
 */
package jetbrains.youtrack.event.category

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.renderValue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.category.issue.LinksCategory
import jetbrains.youtrack.event.category.legacy.LegacyCustomFieldCategory
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.springframework.context.annotation.Bean
import org.springframework.stereotype.Component

/** The categories of events, by the names that events and marshallers know them by. */
@Component
class EventCategories {
    /**
     * Each method makes its own instance, so categories of one class are told apart by bean name,
     * not by type.
     */
    @Bean fun customFieldCategory() = EventCategory()
    @Bean fun linksCategory() = LinksCategory()
    @Bean fun tagsCategory() = EventCategory()
    @Bean fun attachmentsCategory() = EventCategory()
    @Bean fun issueVisibilityCategory() = EventCategory()
    @Bean fun projectCategory() = EventCategory()
    @Bean fun workItemCategory() = EventCategory()
    @Bean fun sprintCategory() = EventCategory()
    @Bean fun legacyCustomFieldCategory() = LegacyCustomFieldCategory()
    @Bean fun legacyAffectsVersionsCategory() = LegacyCustomFieldCategory()
    @Bean fun legacyAssigneeCategory() = LegacyCustomFieldCategory()
    @Bean fun legacyFixVersionsCategory() = LegacyCustomFieldCategory()
    @Bean fun legacyFixedInBuildCategory() = LegacyCustomFieldCategory()
    @Bean fun legacyPriorityCategory() = LegacyCustomFieldCategory()
    @Bean fun legacyStateCategory() = LegacyCustomFieldCategory()
    @Bean fun legacySubsystemCategory() = LegacyCustomFieldCategory()
    @Bean fun legacyTypeCategory() = LegacyCustomFieldCategory()
}

/** A value of the field, as the field shows it. */
fun Event.getPresentation(prototype: XdAbstractCustomFieldPrototype, value: Any?): String? =
    renderValue((value as? Entity)?.toXd<XdEntity>() ?: value, DetalizationLevel.API)

/** Calls the handler for each value removed (status -1) and added (status 1), with its place in its list. */
fun Event.handleChanges(prototype: XdAbstractCustomFieldPrototype, handler: (value: Any?, status: Int, index: Int) -> Unit) {
    // Removed values come first, indexed from 0. For example, one removed and two added give (r,
    // -1, 0), (a1, 1, 0), (a2, 1, 1).
    removedLinks.forEachIndexed { i, value -> handler(value, -1, i) }
    // Added values are indexed from 0 again, not after the removed ones.
    addedLinks.forEachIndexed { i, value -> handler(value, 1, i) }
}
