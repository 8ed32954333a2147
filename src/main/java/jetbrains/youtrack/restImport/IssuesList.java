/*
 * Defines the JAXB beans that export issues: an issues root with one issue element per entity.
 * Each issue holds the field list that ExportUtil.getFields builds from its entity. The entity
 * constructor fills the list eagerly in iteration order, and the no-argument constructors are the
 * ones JAXB uses.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.exodus.entitystore.Entity;

/**
 * The exported issues, each as the list of its fields.
 */
@XmlRootElement(
  name = "issues"
)
@XmlAccessorType(XmlAccessType.FIELD)
public class IssuesList {
  @XmlElement(
    name = "issue"
  )
  private List<Issue> issues = new ArrayList<Issue>();

  public IssuesList() {
  }

  public IssuesList(Iterable<Entity> issues) {
    for (Entity issue : issues) {
      this.issues.add(new Issue(issue));
    }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Issue {
    @XmlElement(
      name = "field"
    )
    private List<FieldBean> fields;

    public Issue() {
    }

    /**
     * Stores the list that ExportUtil.getFields returns; the no-argument constructor leaves fields
     * null, and JAXB then writes no field elements.
     */
    public Issue(Entity issue) {
      this.fields = ExportUtil.getFields(issue);
    }
  }
}
