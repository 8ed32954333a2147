package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The report of an import: an error of the whole import, if any, and one report per item in order.
 */
@XmlRootElement(name = "importReport")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImportReport {
  @XmlElement(name = "generalError")
  private String generalError;
  @XmlElement(name = "item")
  private List<ItemReport> items = new ArrayList<ItemReport>();

  public ImportReport() {
  }

  public void setGeneralError(String message) {
    generalError = message;
  }

  public void add(ItemReport item) {
    items.add(item);
  }

  /**
   * Failed with a general error or a failed item.
   */
  public boolean isFailed() {
    if (generalError != null) {
      return true;
    }
    for (ItemReport item : items) {
      if (item.isFailed()) {
        return true;
      }
    }
    return false;
  }
}
