/*
 * Defines the JAXB beans that export issue links: a links root with one link element per
 * LinkSourceTarget. Each link is written as three attributes: the link type's name and the
 * readable ids of the source and target issues.
 */
package jetbrains.youtrack.restImport;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jetbrains.charisma.links.persistent.LinkSourceTarget;

/**
 * The exported issue links, each with its type name and the readable ids of its source and target.
 */
@XmlRootElement(
  name = "links"
)
@XmlAccessorType(XmlAccessType.FIELD)
public class LinksList {
  @XmlElement(
    name = "link"
  )
  private List<Link> links = new ArrayList<Link>();

  public LinksList() {
  }

  /**
   * Converts the links eagerly and keeps their iteration order.
   */
  public LinksList(Iterable<LinkSourceTarget> links) {
    for (LinkSourceTarget link : links) {
      this.links.add(new Link(link));
    }
  }

  @XmlAccessorType(XmlAccessType.FIELD)
  public static class Link {
    @XmlAttribute
    private String typeName;
    @XmlAttribute
    private String source;
    @XmlAttribute
    private String target;

    public Link() {
    }

    /**
     * Dereferences the type, source and target without null checks, so each must be set on the
     * link.
     */
    public Link(LinkSourceTarget link) {
      this.typeName = link.getType().getName();
      this.source = link.getSource().getIdReadable();
      this.target = link.getTarget().getIdReadable();
    }
  }
}
