/*
 * Reports moves of an issue between projects, reusing the base class's compatibility output with
 * project short names as the old and new values.
 */
package jetbrains.youtrack.rest.event.marshaller

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.rest.event.ChangeVO
import jetbrains.youtrack.rest.event.ProjectChangeVO
import kotlinx.dnq.toXd
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ProjectEventMarshaller : SimplePropertyEventMarshaller() {

    @Autowired
    private lateinit var projectCategory: EventCategory

    override fun getCategory(): EventCategory {
        return projectCategory
    }

    override fun marshall(event: Event): ChangeVO {
        return ProjectChangeVO(event)
    }

    /**
     * Only the first removed link counts; with none the old value is null and the base class emits
     * an empty list. The new value below follows the same rule for added links.
     */
    override fun getOldValuePresentation(e: Event): String? {
        val removedProject = e.removedLinks.firstOrNull()?.toXd<XdProject>()
        return removedProject?.shortName
    }

    override fun getNewValuePresentation(e: Event): String? {
        val addedProject = e.addedLinks.firstOrNull()?.toXd<XdProject>()
        return addedProject?.shortName
    }

}
