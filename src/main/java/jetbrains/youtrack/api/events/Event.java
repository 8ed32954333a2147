package jetbrains.youtrack.api.events;

import jetbrains.exodus.entitystore.Entity;

/**
 * One change of an entity, its target: a change of links carries the entities removed and added, a change of a
 * property the old and new values; the member is the property or link changed, or a custom field's prototype id.
 */
public interface Event {
  Entity getTarget();

  String getMemberName();

  XdEventType getType();

  Iterable<Entity> getRemovedLinks();

  Iterable<Entity> getAddedLinks();

  Object getOldPropertyValue();

  Object getNewPropertyValue();
}
