package jetbrains.youtrack.rest.event.marshaller;

import jetbrains.youtrack.api.events.Event;
import jetbrains.youtrack.api.events.EventCategory;
import jetbrains.youtrack.rest.event.ChangeVO;
import jetbrains.youtrack.rest.event.CompatibleFieldVO;

/**
 * Shows the events of its category: as a change, and in the compatible form of the changes of an issue; null
 * leaves the event out.
 */
public interface EventMarshaller {
  EventCategory getCategory();

  ChangeVO marshall(Event event);

  CompatibleFieldVO marshallCompat(Event event);
}
