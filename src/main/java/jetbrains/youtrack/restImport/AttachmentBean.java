/*
 * Checks and resolves the raw values of one attachment upload into entities for the attachment
 * import, which reads them back through the IssueAttachmentStub getters. parse records each
 * problem in the ItemReport instead of throwing, so a field it could not resolve stays null.
 * Callers should check the report before using the getters.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.youtrack.admin.IssueAttachmentStub;
import jetbrains.youtrack.core.persistent.UserGroupImpl;
import jetbrains.youtrack.core.persistent.UserImpl;
import jetbrains.youtrack.rest.OldImportUtil;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.joda.time.DateTimeFieldType;

public class AttachmentBean implements IssueAttachmentStub {
  private Long created;
  private Entity permittedGroup;
  private Entity author;
  private DiskFileItem file;
  private Entity issue;
  private ItemReport itemReport = new ItemReport();

  public AttachmentBean() {
  }

  /**
   * A missing issue is reported as a required field, and an issue id that cannot be found is
   * reported as an unknown value. In both cases issue stays null.
   */
  public void parse(String _issue, String _author, String _permittedGroup, Long _created, DiskFileItem _file) {
    if (isEmpty(_issue)) {
      itemReport.requireField("issue");
    } else {
      issue = OldImportUtil.getIssueFromId(_issue);
      if (EntityOperations.equals(issue, null)) {
        itemReport.unknownValue("issue", _issue);
      }
    }
    if (isEmpty(_author)) {
      itemReport.requireField("authorLogin");
    } else {
      // A valid login is looked up as given, and any other login is looked up in its fixed form.
      // An author that cannot be found falls back to the root user without any report entry.
      if (LoginUtils.isValidLogin(_author)) {
        author = UserImpl.findUser(_author);
      } else {
        author = UserImpl.findUser(LoginUtils.fix(_author));
      }
      if (author == null) {
        author = UserImpl.findRoot();
      }
    }
    // The group is optional. Only a non-empty name is looked up, and a name that cannot be found
    // is reported as an unknown value.
    if (_permittedGroup != null && _permittedGroup.length() > 0) {
      permittedGroup = UserGroupImpl.findUserGroup(_permittedGroup);
      if (permittedGroup == null) {
        itemReport.unknownValue("group", _permittedGroup);
      }
    }
    this.created = _created;
    // A missing creation time is replaced by the current clock time in milliseconds, so getCreated
    // returns a value whenever parse has run.
    if (DateTimeOperations.compare(_created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      this.created = System.currentTimeMillis();
    }
    this.file = _file;
    // The file is stored even when it has no name. A missing file or an empty file name is only
    // reported.
    if (_file == null) {
      itemReport.requireField("MIME attachment");
    } else if (isEmpty(_file.getName())) {
      itemReport.requireField("MIME attachment.filename");
    }
  }

  public Long getCreated() {
    return created;
  }

  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  public Entity getAuthor() {
    return author;
  }

  public DiskFileItem getFile() {
    return file;
  }

  public Entity getIssue() {
    return issue;
  }

  public ItemReport getItemReport() {
    return itemReport;
  }

  /**
   * Only null and the zero-length string count as empty, so a name of " " passes.
   */
  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
