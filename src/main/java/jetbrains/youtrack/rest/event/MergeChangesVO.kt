/*
 * Builds one change element for an event merge: the given fields plus updater and timestamp
 * fields, and the merge's comments.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.api.events.EventMerge
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.rest.issue.beans.Comment
import kotlinx.dnq.toXd

@XmlRootElement(name = "change")
@XmlType(name = "MergeChanges")
@XmlAccessorType(XmlAccessType.FIELD)
class MergeChangesVO(merge: EventMerge? = null, comments: List<XdIssueComment>? = null, initialFields: List<CompatibleFieldVO>? = null) {
    @XmlElement(name = "field")
    val field: List<CompatibleFieldVO>
    @XmlElement(name = "comment")
    val comment: List<Comment>

    /**
     * All three constructor arguments are required here through !!, although each defaults to
     * null.
     */
    init {
        val updater = merge!!.author.toXd<XdUser>()
        // Ordinary users are named by login, while system and service users are named by full
        // name.
        val updaterName = if (!updater.isSystem && !updater.isService) updater.login else updater.fullName;
        // The two synthetic fields go after the initial fields, so updaterName and updated always
        // come last, with updated as the merge's last timestamp in string form.
        field = initialFields!! + listOf(
                SingleCompatibleFieldVO("updaterName", updaterName),
                SingleCompatibleFieldVO("updated", merge.getLastTimestamp().toString())
        )
        // Each comment becomes a Comment bean in the same order as the input list.
        comment = comments!!.map { Comment(it, false) }
    }
}
