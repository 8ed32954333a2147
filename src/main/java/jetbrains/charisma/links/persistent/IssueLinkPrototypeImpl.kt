/*
 * Lets callers that hold raw store entities create a link: it wraps the source, the target and the
 * link type as typed entities and calls the type's own link method.
 */
package jetbrains.charisma.links.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/** The legacy entry points of link types. */
@Component("issueLinkPrototypeImpl")
class IssueLinkPrototypeImpl {
    fun link(source: Entity, target: Entity, prototype: Entity) = prototype.toXd<XdIssueLinkPrototype>().link(source.toXd(), target.toXd())
}
