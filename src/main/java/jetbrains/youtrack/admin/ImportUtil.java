/*
 * Runs bulk imports of users, issue links and attachments into the entity store while background
 * reactions are kept quiet. doImport wraps a callback: it suspends text indexing, tells the rule
 * engine and the issue event listener to ignore the current thread, turns off issue updates, runs
 * the callback, then undoes these steps in reverse order through nested finally blocks.
 * importLinks and importAttachment run their work through doImport and flush the current transient
 * session inside the callback, so writes happen while the suppression is still in force.
 * importUsers suspends only text indexing.
 */
package jetbrains.youtrack.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.event.IEventIssueListener;
import jetbrains.charisma.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.api.application.RuleEngine;
import jetbrains.youtrack.api.events.EventImporter;
import jetbrains.youtrack.core.persistent.IssueImpl;
import jetbrains.youtrack.core.persistent.UserImpl;
import jetbrains.youtrack.core.user.PasswordGenerator;
import jetbrains.youtrack.rest.OldImportUtil;
import jetbrains.youtrack.textindex.TextIndexOperationsCompat;

public class ImportUtil {
  // Runs the import with text indexing, rules, issue events and issue updates switched off for this thread.
  public static void doImport(_FunctionTypes._void_P0_E0 process) {
    // Indexing is suspended first and resumed last, in the outermost finally, so it stays off
    // while the inner steps are being undone, even if one of them throws.
    TextIndexOperationsCompat.getTextIndexManager().suspendIndexing();
    try {
      ((RuleEngine) ServiceLocator.getBean("ruleEngine")).addIgnoreThread();
      ((IEventIssueListener) ServiceLocator.getBean("eventIssueListener")).addIgnoreThread();
      try {
        // Issue updates are turned off through a static switch. The inner finally sets it back to
        // true whether the callback finishes or throws.
        IssueImpl.setUpdateEnabled(false);
        try {
          process.invoke();
        } finally {
          IssueImpl.setUpdateEnabled(true);
        }
      } finally {
        ((IEventIssueListener) ServiceLocator.getBean("eventIssueListener")).removeIgnoreThread();
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } finally {
      TextIndexOperationsCompat.getTextIndexManager().resumeIndexing();
    }
  }

  public ImportUtil() {
  }

  /**
   * Creates one user per stub and sets profile fields on each, then flushes the session once after
   * the loop. If any step throws, the loop stops early, and indexing is still resumed by the
   * finally block.
   */
  public void importUsers(final Iterable<UserStub> users) {
    TextIndexOperationsCompat.getTextIndexManager().suspendIndexing();
    try {
      for (final UserStub cur : Sequence.fromIterable(users)) {
        // The login is passed through LoginUtils.fix before the user is constructed, so the stored
        // login can differ from the one in the stub.
        Entity user = UserImpl.constructor(LoginUtils.fix(cur.getLogin()), true);
        PrimitiveAssociationSemantics.set(user, "fullName", cur.getFullName(), String.class);
        PrimitiveAssociationSemantics.set(user, "email", cur.getEmail(), String.class);
        PrimitiveAssociationSemantics.set(user, "jabberAccountName", cur.getJabber(), String.class);
        // Each user gets a freshly generated password that is stored hashed. No password is taken
        // from the stub.
        PrimitiveAssociationSemantics.setHashed(user, "password", PasswordGenerator.generate());
      }
      DnqUtils.getCurrentTransientSession().flush();
    } finally {
      TextIndexOperationsCompat.getTextIndexManager().resumeIndexing();
    }
  }

  public void importLinks(final Iterable<IssueLinkStub> links) {
    ImportUtil.doImport(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (IssueLinkStub link : Sequence.fromIterable(links)) {
          // The link prototype entity is resolved to its persistent class instance. That instance
          // then creates the link from source to target.
          IssueLinkPrototypeImpl persistentClassInstance = (IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(link.getLinkPrototype(), "IssueLinkPrototype");
          persistentClassInstance.link(link.getSource(), link.getTarget(), link.getLinkPrototype());
        }
        // The flush runs inside the callback, so the new links are written before doImport
        // restores rules and events.
        DnqUtils.getCurrentTransientSession().flush();
      }
    });
  }

  public void importAttachment(final IssueAttachmentStub attachment) {
    ImportUtil.doImport(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        final Entity issue = attachment.getIssue();
        // An issue that already has an attachment with the same name as the incoming file is left
        // alone. For example, importing "log.txt" twice creates it once, and the second run
        // returns before anything is created or flushed.
        for (Entity att : AssociationSemantics.getToMany(issue, "attachments")) {
          if (((String) PrimitiveAssociationSemantics.get(att, "name", String.class, null)).equals(attachment.getFile().getName())) {
            return;
          }
        }
        Entity attach = OldImportUtil.createAttachment(attachment.getFile());
        OldImportUtil.addAttachment(issue, attach);
        DirectedAssociationSemantics.setToOne(attach, "author", attachment.getAuthor());
        IssueAttachmentImpl persistentClassInstance = (IssueAttachmentImpl) DnqUtils.getPersistentClassInstance(attach, "IssueAttachment");
        persistentClassInstance.setPermittedGroup(attachment.getPermittedGroup(), attach);
        PrimitiveAssociationSemantics.set(attach, "created", attachment.getCreated());
        EventImporter eventImporter = (EventImporter) ServiceLocator.getBean("eventImporter");
        // The add event is recorded with the author and creation time read back from the new
        // attachment, so it matches exactly what was stored.
        eventImporter.importAddEvent(issue, attach, AssociationSemantics.getToOne(attach, "author"), (Long) PrimitiveAssociationSemantics.get(attach, "created", Integer.valueOf(0)));
        DnqUtils.getCurrentTransientSession().flush();
      }
    });
  }
}
