package jetbrains.youtrack.event.category.legacy

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

/** The events of the issue attributes that came before custom fields (priority, state, assignee, versions...). */
class LegacyCustomFieldCategory : EventCategory() {
    fun getNullValuePresentation(event: Event): String? = "No ${event.memberName ?: "value"}"

    /** A value by its name, a user by login; anything else as the null text. */
    fun getValuePresentation(event: Event, value: Entity, nullValue: String?): String = when (val xd = value.toXd<XdEntity>()) {
        is XdField -> xd.name
        is XdUser -> xd.login
        else -> nullValue.orEmpty()
    }
}
