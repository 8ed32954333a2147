/*
 * Carries one issue comment in both directions and maps it to XML as a "comment" element. For
 * export, the entity constructor fills the login and group-name strings together with the matching
 * entities. For import, the no-argument constructor is used for deserialization, then check
 * resolves the login and group name into entities. check records problems in an ItemReport and
 * returns the same bean as an IssueCommentStub. The entity fields are left out of JSON.
 */
package jetbrains.youtrack.restImport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.youtrack.admin.IssueCommentStub;
import jetbrains.youtrack.core.persistent.UserGroupImpl;
import jetbrains.youtrack.core.persistent.UserImpl;

import org.joda.time.DateTimeFieldType;

@XmlRootElement(
  name = "comment"
)
public class CommentBean implements IssueCommentStub {
  @XmlAttribute(
    name = "author"
  )
  private String authorLogin;
  @JsonIgnore
  private Entity author;
  @XmlAttribute
  private String text;
  @XmlAttribute
  private Boolean markdown;
  @XmlAttribute
  private Long created;
  @XmlAttribute
  private Long updated;
  @XmlAttribute(
    name = "permittedGroup"
  )
  private String permittedGroupName;
  @JsonIgnore
  private Entity permittedGroup;

  public CommentBean() {
  }

  public CommentBean(Entity comment) {
    this.author = AssociationSemantics.getToOne(comment, "author");
    // If the comment has no author, the login falls back to the placeholder "<no user>".
    this.authorLogin = (String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(comment, "author"), "login", String.class, "<no user>");
    this.text = PrimitiveAssociationSemantics.getBlobAsString(comment, "text");
    this.markdown = (Boolean) PrimitiveAssociationSemantics.get(comment, "usesMarkdown", Boolean.class, null);
    this.created = (Long) PrimitiveAssociationSemantics.get(comment, "created", null);
    this.updated = (Long) PrimitiveAssociationSemantics.get(comment, "updated", null);

    // Only the first permitted-group link is used. With no link, both group fields stay null.
    Entity permittedGroup = comment.getLinks("permittedGroup").getFirst();
    if (!EntityOperations.equals(permittedGroup, null)) {
      // A group without a name is exported under the localized name of the all-users group.
      this.permittedGroupName = (String) PrimitiveAssociationSemantics.get(permittedGroup, "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale());
      this.permittedGroup = permittedGroup;
    }
  }

  public Entity getAuthor() {
    return author;
  }

  public Entity getPermittedGroup() {
    return permittedGroup;
  }

  public String getText() {
    return text;
  }

  public Boolean isMarkdown() {
    return markdown;
  }

  public Long getCreated() {
    return created;
  }

  public Long getUpdated() {
    return updated;
  }

  /**
   * Resolves authorLogin and permittedGroupName against the store and reports problems without
   * throwing. Unlike the attachment import, an unknown author is only reported and is not replaced
   * by the root user.
   */
  public IssueCommentStub check(ItemReport itemReport) {
    if (LoginUtils.isValidLogin(authorLogin)) {
      author = UserImpl.findUser(authorLogin);
    } else {
      author = UserImpl.findUser(LoginUtils.fix(authorLogin));
    }

    if (EntityOperations.equals(author, null)) {
      itemReport.unknownValue("comment.author", authorLogin);
    }

    if (isEmpty(text)) {
      itemReport.requireField("comment.text");
    }

    // Only the creation time is required. A missing update time is not reported.
    if (DateTimeOperations.compare(created, CompareType.EQ, null, DateTimeFieldType.millisOfSecond())) {
      itemReport.requireField("comment.created");
    }

    // An unknown group name is reported as an unknown field. A group that is found is used only if
    // it is not the all-users group. For example, a comment naming the all-users group keeps
    // whatever permittedGroup already held, which is null after deserialization, so the comment is
    // not restricted to that group.
    if (permittedGroupName != null) {
      Entity _permittedGroup = UserGroupImpl.findUserGroup(permittedGroupName);
      if (EntityOperations.equals(_permittedGroup, null)) {
        itemReport.unknownField("comment.permittedGroupName");
      } else if (!(Boolean) PrimitiveAssociationSemantics.get(_permittedGroup, "allUsersGroup", Boolean.class, null)) {
        permittedGroup = _permittedGroup;
      }
    }

    return this;
  }

  public static boolean isEmpty(String str) {
    return str == null || str.length() == 0;
  }
}
