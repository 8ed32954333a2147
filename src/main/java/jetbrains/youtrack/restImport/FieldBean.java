/*
 * Represents one exported issue field as an XML "field" element with a name attribute and a list
 * of "value" elements. It can be built from a name and any values, or from a custom field and an
 * issue. In both cases every value is turned into a string before it is stored.
 */
package jetbrains.youtrack.restImport;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.rest.OldImportUtil;

@XmlRootElement(
  name = "field"
)
public class FieldBean {
  @XmlAttribute
  private String name;
  @XmlElements({@XmlElement(name = "value")})
  private List<String> value;

  public FieldBean() {
  }

  /**
   * Each value is converted with toString, and null becomes "". For example, [5, null] is stored
   * as ["5", ""].
   */
  public <T> FieldBean(final String name, final Iterable<T> value) {
    this.name = name;
    this.value = ListSequence.fromListWithValues(new ArrayList<String>(), Sequence.fromIterable(value).select(new ISelector<T, String>() {
      public String select(T it) {
        return it == null ? "" : it.toString();
      }
    }));
  }

  public FieldBean(final Entity field, final Entity issue) {
    // The name comes from the field's prototype. The values come from the prototype's getValues
    // for this issue, and each one is rendered with the field's presentation instead of toString.
    this((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(field, "prototype"), "name", String.class, null), Sequence.fromIterable(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "prototype"), "AbstractCustomFieldPrototype")).getValues(issue, AssociationSemantics.getToOne(field, "prototype"))).select(new ISelector<Object, String>() {
      public String select(Object it) {
        return OldImportUtil.getFieldPresentation(field, it);
      }
    }));
  }

  public String getName() {
    return name;
  }

  public List<String> getValues() {
    return value;
  }
}
