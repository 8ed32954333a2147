package jetbrains.charisma.persistence.customfields

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component

/** The persistent class of custom field prototypes, for Java callers. */
@Component("abstractCustomFieldPrototypeImpl")
class AbstractCustomFieldPrototypeImpl {
    /** The issue's values of the field, as entities. */
    fun getValues(issue: Entity, prototype: Entity): Iterable<Any> =
        prototype.toXd<XdAbstractCustomFieldPrototype>().getValues(issue.toXd<XdIssue>())
}
