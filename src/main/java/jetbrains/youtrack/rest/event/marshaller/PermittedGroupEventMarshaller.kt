/*
 * Describes changes to who may see an issue, under the injected visibility category. The full form
 * wraps the event in PermittedGroupChangeVO. The compatibility form lists the removed and added
 * entities as display strings under the event's member name.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.rest.removeInvalidXmlChars
import jetbrains.youtrack.rest.event.ChangeFieldVO
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.CompatibleFieldVO
import jetbrains.youtrack.rest.event.PermittedGroupChangeVO
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class PermittedGroupEventMarshaller : EventMarshaller {

    @Autowired
    private lateinit var issueVisibilityCategory: EventCategory

    override fun getCategory(): EventCategory {
        return issueVisibilityCategory
    }

    override fun marshall(event: Event): ChangeVO = PermittedGroupChangeVO(event)

    override fun marshallCompat(event: Event): CompatibleFieldVO {
        val fieldName = event.memberName
        val removed = event.removedLinks.map(::getEntityPresentation)
        val added = event.addedLinks.map(::getEntityPresentation)
        return ChangeFieldVO(fieldName, removed, added)
    }

    /**
     * A user shows its visible name, and any other entity is cast to XdUserGroup and shows its
     * name, so only users and groups are expected here; the text then goes through
     * removeInvalidXmlChars.
     */
    private fun getEntityPresentation(entity: Entity): String = removeInvalidXmlChars(
            entity.toXd<XdEntity>().let { xdEntity ->
                if (xdEntity is XdUser) {
                    xdEntity.visibleName
                } else {
                    (xdEntity as XdUserGroup).name
                }
            })
}
