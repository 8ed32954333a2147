/*
 * Converts an issue-link event into a change object or a compatibility field. Both paths ask the
 * injected category, used as LinksCategory, for the event's link direction and yield null when
 * there is none. The compatibility path rebuilds each removed and added issue as a Link that
 * starts from the event's target issue.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.charisma.persistent.link.Link
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.event.category.issue.LinksCategory
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.IssueLinkChangeVO
import jetbrains.youtrack.rest.event.LinkChangeFieldVO
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class LinksEventMarshaller : EventMarshaller {

    /**
     * Both marshall methods cast this to LinksCategory, so the bean injected here must be one.
     */
    @Autowired
    private lateinit var linksCategory: EventCategory

    override fun getCategory(): EventCategory {
        return linksCategory
    }

    override fun marshall(event: Event): ChangeVO? {
        val cat = linksCategory as LinksCategory
        val linkDirection = cat.getLinkDirection(event)
        return linkDirection?.let {
            // The role name comes from the direction found above, not from the event itself.
            val roleName = cat.getRoleName(it)
            IssueLinkChangeVO(roleName, event)
        }
    }

    override fun marshallCompat(event: Event): CompatibleFieldVO? {
        val cat = linksCategory as LinksCategory
        val linkDirection = cat.getLinkDirection(event)
        return linkDirection?.let { direction ->
            val from = event.target.toXd<XdIssue>()

            val removedLinks = event.removedLinks.map {
                // Type and outward flag come from the one direction, so every Link in both lists
                // shares one type and orientation, with the target issue always on the from side.
                val type = direction.linkPrototype().toXd<XdIssueLinkPrototype>()
                val to = XdIssue.naturalWrap(it)
                Link(type, from, to, direction.outward())
            }

            val addedLinks = event.addedLinks.map {
                val type = direction.linkPrototype().toXd<XdIssueLinkPrototype>()
                val to = XdIssue.naturalWrap(it)
                Link(type, from, to, direction.outward())
            }

            LinkChangeFieldVO(removedLinks, addedLinks)
        }
    }
}
