package jetbrains.youtrack.admin;

import jetbrains.exodus.entitystore.Entity;

/**
 * The data of one comment to import.
 */
public interface IssueCommentStub {
  Entity getAuthor();
  Entity getPermittedGroup();
  String getText();
  Boolean isMarkdown();
  Long getCreated();
  Long getUpdated();
}
