/*
 * Small XML beans for an issue: a tag's name as element text, the logins of its watchers, a
 * background and foreground color pair, and a base64 image to attach. Each one can be built with
 * no arguments, as JAXB needs.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import jetbrains.charisma.persistent.issue.WatchersCalculator
import jetbrains.youtrack.persistent.XdIssueTag

@XmlRootElement(name = "tag")
@XmlType(name = "IssueTag")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueTag() {
    /**
     * The tag's name is the element's text, for example a tag element containing bug.
     */
    @XmlValue
    var value: String? = null

    constructor(tag: XdIssueTag) : this() {
        value = tag.name
    }
}

/**
 * The logins of the issue's watchers.
 */
@XmlRootElement(name = "watchers")
@XmlType(name = "WatchersList")
@XmlAccessorType(XmlAccessType.FIELD)
class WatchersList() {
    @XmlElement(name = "watcher")
    var watcher: List<String> = emptyList()

    constructor(watchers: WatchersCalculator) : this() {
        // The logins are taken from the calculator once, when the bean is built, and each login
        // becomes one watcher element.
        watcher = watchers.getWatchers()
    }
}

@XmlRootElement(name = "color")
@XmlType(name = "Color")
@XmlAccessorType(XmlAccessType.FIELD)
class Color() {
    /**
     * Each color is optional and is left out when it is null.
     */
    @XmlAttribute(name = "bg") var bg: String? = null
    @XmlAttribute(name = "fg") var fg: String? = null

    constructor(bg: String?, fg: String?) : this() {
        this.bg = bg
        this.fg = fg
    }
}

/**
 * A base64 image to attach (a data URI or bare base64), with its name, visibility and creation time if given.
 */
@XmlRootElement(name = "base64String")
@XmlType(name = "Base64String")
@XmlAccessorType(XmlAccessType.FIELD)
class Base64String {
    /**
     * With FIELD access and no annotations, each of these fields maps to a child element named
     * after it, and a null field writes no element.
     */
    var value: String? = null
    var name: String? = null
    var group: String? = null
    var groupIds: String? = null
    var userIds: String? = null
    /**
     * created is a Long?, so an image without a given time carries null.
     */
    var created: Long? = null
}
