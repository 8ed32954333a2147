/*
 * Collects the error messages for one imported item. Each reporting method appends one formatted
 * message, and isFailed reports whether any message was added.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The problems of one imported item, in the order found; any problem fails the item.
 */
@XmlRootElement(name = "item")
@XmlAccessorType(XmlAccessType.FIELD)
public class ItemReport {
  @XmlElement(name = "error")
  private List<String> errors = new ArrayList<String>();

  public ItemReport() {
  }

  public void requireField(String field) {
    errors.add("Field [" + field + "] is required");
  }

  /**
   * For example, unknownValue("State", "Foo") adds "Unknown value [Foo] of field [State]";
   * repeated calls add duplicate messages.
   */
  public void unknownValue(String field, String value) {
    errors.add("Unknown value [" + value + "] of field [" + field + "]");
  }

  public void unknownField(String field) {
    errors.add("Unknown field [" + field + "]");
  }

  /**
   * True as soon as one message of any kind has been recorded.
   */
  public boolean isFailed() {
    return !errors.isEmpty();
  }
}
