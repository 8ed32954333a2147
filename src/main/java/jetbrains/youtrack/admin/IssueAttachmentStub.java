package jetbrains.youtrack.admin;

import jetbrains.exodus.entitystore.Entity;
import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * The data of one attachment to import.
 */
public interface IssueAttachmentStub {
  Entity getIssue();
  DiskFileItem getFile();
  Entity getAuthor();
  Entity getPermittedGroup();
  Long getCreated();
}
