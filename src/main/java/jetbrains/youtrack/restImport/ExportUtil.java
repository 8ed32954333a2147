/*
 * Builds the list of exported fields for one issue. getFields reads the issue inside a
 * transaction: first come the project's custom fields in their sorted order, then a fixed set of
 * built-in fields in a fixed order. Each built-in field goes through addFieldBean, which leaves
 * out empty optional values.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.youtrack.core.persistent.UserGroupImpl;
import jetbrains.youtrack.rest.OldImportUtil;

public class ExportUtil {
  public ExportUtil() {
  }

  public static List<FieldBean> getFields(final Entity issue) {
    // The list is created outside the transaction and filled inside the callback. It is returned
    // only after _Txn.run has finished.
    final List<FieldBean> fieldBeans = ListSequence.fromList(new ArrayList<FieldBean>());

    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        Entity project = AssociationSemantics.getToOne(issue, "project");
        // Each custom field becomes a FieldBean that reads that field's values for this issue.
        ListSequence.fromList(fieldBeans).addSequence(Sequence.fromIterable(OldImportUtil.getSortedFields(project)).select(new ISelector<Entity, FieldBean>() {
          public FieldBean select(Entity f) {
            return new FieldBean(f, issue);
          }
        }));

        // Required fields are always added. If the stored value is null, the bean carries ""
        // because FieldBean turns null into an empty string.
        ExportUtil.<Long>addFieldBean(fieldBeans, "numberInProject", Sequence.<Long>singleton((Long) PrimitiveAssociationSemantics.get(issue, "numberInProject", Long.class, null)), true);
        ExportUtil.addFieldBean(fieldBeans, "summary", Sequence.singleton((String) PrimitiveAssociationSemantics.get(issue, "summary", String.class, null)), true);
        ExportUtil.addFieldBean(fieldBeans, "description", Sequence.<String>singleton(PrimitiveAssociationSemantics.getBlobAsString(issue, "description")), false);
        ExportUtil.<Long>addFieldBean(fieldBeans, "created", Sequence.<Long>singleton((Long) PrimitiveAssociationSemantics.get(issue, "created", null)), true);
        ExportUtil.<Long>addFieldBean(fieldBeans, "updated", Sequence.<Long>singleton((Long) PrimitiveAssociationSemantics.get(issue, "updated", null)), false);
        // A missing reporter is exported as "<no user>" rather than left out.
        ExportUtil.addFieldBean(fieldBeans, "reporterName", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "reporter"), "login", String.class, "<no user>")), true);
        ExportUtil.addFieldBean(fieldBeans, "updaterName", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(issue, "updatedBy"), "login", String.class, "<no user>")), false);
        ExportUtil.<Long>addFieldBean(fieldBeans, "resolved", Sequence.<Long>singleton((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null)), false);
        // Voters are exported by login, one value each. An issue with no voters gives an empty
        // sequence, so the field is left out.
        ExportUtil.addFieldBean(fieldBeans, "voterName", Sequence.fromIterable(AssociationSemantics.getToMany(issue, "voters")).select(new ISelector<Entity, String>() {
          public String select(Entity it) {
            return ((String) PrimitiveAssociationSemantics.get(it, "login", String.class, "<no user>"));
          }
        }), false);
        ExportUtil.addFieldBean(fieldBeans, "watcherName", OldImportUtil.getWatchersCalculator(issue).getWatchers(), false);
        // An issue with no group name is exported under the localized all-users group name.
        ExportUtil.addFieldBean(fieldBeans, "permittedGroup", Sequence.<Object>singleton(PrimitiveAssociationSemantics.get(OldImportUtil.getPermittedGroup(issue), "name", String.class, UserGroupImpl.getAllUsersGroupNameInLocale())), false);
        ExportUtil.addFieldBean(fieldBeans, "markdown", Sequence.<Boolean>singleton((Boolean) PrimitiveAssociationSemantics.get(issue, "usesMarkdown", Boolean.class, null)), false);
      }
    });
    return fieldBeans;
  }

  /**
   * Adds the field when the values are non-empty and contain no null, or when the field is
   * required. For example, an unresolved issue yields singleton(null) for "resolved", which is not
   * required, so it is skipped. A null "summary" is still added because it is required.
   */
  private static <T> void addFieldBean(List<FieldBean> fieldBeans, String fieldName, Iterable<T> values, boolean isRequired) {
    if ((values != null && Sequence.fromIterable(values).isNotEmpty() && Sequence.fromIterable(values).all(new IWhereFilter<T>() {
      public boolean accept(T it) {
        return it != null;
      }
    })) || isRequired) {
      ListSequence.fromList(fieldBeans).addElement(new FieldBean(fieldName, values));
    }
  }
}
