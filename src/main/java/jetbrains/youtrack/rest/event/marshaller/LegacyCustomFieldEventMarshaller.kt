/*
 * Marshals legacy custom-field events by handing value formatting to a LegacyCustomFieldCategory
 * bean that is looked up by name on each getCategory call. Both marshall and marshallCompat map
 * the event's removed and added links through getValuePresentation, passing one null-value
 * presentation fetched per event. marshall wraps the results with the event in a LegacyChangeVO,
 * while marshallCompat pairs them with the event's member name in a ChangeFieldVO.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.category.legacy.LegacyCustomFieldCategory
import jetbrains.youtrack.rest.event.ChangeFieldVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.LegacyChangeVO
import org.springframework.stereotype.Component

@Component
class LegacyCustomFieldEventMarshaller(private val categoryName: String = "legacyCustomFieldCategory") : EventMarshaller {


    /**
     * The bean is fetched from ServiceLocator on every call, not cached, so each marshalling does
     * its own lookup.
     */
    override fun getCategory() = ServiceLocator.getBean(categoryName) as EventCategory

    override fun marshall(event: Event): ChangeVO {

        // The category is the bean named by categoryName; a bean of any other type fails this cast
        // with ClassCastException.
        val cat = category as LegacyCustomFieldCategory

        // Fetched once and shared by every link mapping below.
        val nullValue = cat.getNullValuePresentation(event)

        val removed = event.removedLinks.map { cat.getValuePresentation(event, it, nullValue) }
        val added = event.addedLinks.map { cat.getValuePresentation(event, it, nullValue) }

        return LegacyChangeVO(removed.toMutableList(), added.toMutableList(), event)
    }

    override fun marshallCompat(event: Event): CompatibleFieldVO? {

        // Same cast as in marshall, with the same ClassCastException if the named bean has another
        // type.
        val cat = category as LegacyCustomFieldCategory

        val nullValue = cat.getNullValuePresentation(event)

        // May be null; it is passed on unchanged as the field name.
        val fieldName = event.memberName

        val removed = event.removedLinks.map { cat.getValuePresentation(event, it, nullValue) }
        val added = event.addedLinks.map { cat.getValuePresentation(event, it, nullValue) }

        return ChangeFieldVO(fieldName, removed, added)
    }
}
