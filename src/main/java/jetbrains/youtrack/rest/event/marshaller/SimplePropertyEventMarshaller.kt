/*
 * Base for marshallers of single-valued properties: subclasses supply the category and may
 * override the two presentation hooks, which marshallCompat turns into old and new lists of zero
 * or one element.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.rest.removeInvalidXmlChars
import jetbrains.youtrack.rest.event.ChangeFieldVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.PropertyChangeVO

abstract class SimplePropertyEventMarshaller : EventMarshaller {

    override fun marshall(event: Event): ChangeVO = PropertyChangeVO(event)

    override fun marshallCompat(event: Event): CompatibleFieldVO {
        // A null presentation gives an empty list, so a property set from nothing yields old []
        // and new ["x"].
        val oldValue = getOldValuePresentation(event)?.let {
            listOf(removeInvalidXmlChars(it))
        } ?: emptyList()

        val newValue = getNewValuePresentation(event)?.let {
            listOf(removeInvalidXmlChars(it))
        } ?: emptyList()

        return ChangeFieldVO(event.memberName, oldValue, newValue)
    }

    /**
     * By default the raw property value's toString is used.
     */
    open fun getOldValuePresentation(e: Event): String? {
        return e.oldPropertyValue?.toString()
    }

    open fun getNewValuePresentation(e: Event): String? {
        return e.newPropertyValue?.toString()
    }
}
