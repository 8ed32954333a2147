/*
 * Reports tags added to or removed from an issue under the injected tags category; the
 * compatibility form lists each tag by name under the event's member name.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.rest.event.ChangeFieldVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.TagChangeVO
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class TagEventMarshaller : EventMarshaller {

    @Autowired
    private lateinit var tagsCategory: EventCategory

    override fun getCategory(): EventCategory {
        return tagsCategory
    }

    override fun marshall(event: Event): ChangeVO = TagChangeVO(event)

    override fun marshallCompat(event: Event): CompatibleFieldVO {
        val fieldName = event.memberName

        // Each linked entity is read as a tag and contributes its name unchanged, in the order of
        // the event's link lists.
        val removed = event.removedLinks.map { it.toXd<XdIssueTag>().name }
        val added = event.addedLinks.map { it.toXd<XdIssueTag>().name }
        return ChangeFieldVO(fieldName, removed, added)
    }
}
