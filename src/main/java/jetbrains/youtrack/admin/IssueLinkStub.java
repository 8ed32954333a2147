package jetbrains.youtrack.admin;

import jetbrains.exodus.entitystore.Entity;

/**
 * One link to import.
 */
public interface IssueLinkStub {
  Entity getLinkPrototype();
  Entity getSource();
  Entity getTarget();
}
