/*
 * Registers eight Spring beans of type LegacyCustomFieldEventMarshaller, each built with its own
 * category string. Every bean is named after its factory method, so injecting a single one by type
 * needs a qualifier, or a collection that takes all eight.
 */
package jetbrains.youtrack.rest.event.marshaller

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/**
 * The class and its bean methods are open because Kotlin makes them final by default. Spring
 * subclasses configuration classes to intercept bean methods and return one shared instance per
 * bean.
 */
@Configuration
open class LegacyCustomFieldEventMarshallers {
  @Bean open fun legacyAffectsVersionsMarshaller() : LegacyCustomFieldEventMarshaller = LegacyCustomFieldEventMarshaller("legacyAffectsVersionsCategory")
  @Bean open fun legacyAssigneeMarshaller() : LegacyCustomFieldEventMarshaller = LegacyCustomFieldEventMarshaller("legacyAssigneeCategory")
  @Bean open fun legacyFixVersionsMarshaller() : LegacyCustomFieldEventMarshaller = LegacyCustomFieldEventMarshaller("legacyFixVersionsCategory")
  @Bean open fun legacyFixedInBuildMarshaller() : LegacyCustomFieldEventMarshaller = LegacyCustomFieldEventMarshaller("legacyFixedInBuildCategory")
  @Bean open fun legacyPriorityMarshaller() : LegacyCustomFieldEventMarshaller = LegacyCustomFieldEventMarshaller("legacyPriorityCategory")
  @Bean open fun legacyStateMarshaller() : LegacyCustomFieldEventMarshaller = LegacyCustomFieldEventMarshaller("legacyStateCategory")
  @Bean open fun legacySubsystemMarshaller() : LegacyCustomFieldEventMarshaller = LegacyCustomFieldEventMarshaller("legacySubsystemCategory")
  @Bean open fun legacyTypeMarshaller() : LegacyCustomFieldEventMarshaller = LegacyCustomFieldEventMarshaller("legacyTypeCategory")
}
