package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntityType

/** A project field of a simple type, such as a date or a text, which has no bundle. */
class XdSimpleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdEntityType<XdSimpleProjectCustomField>()
}
