package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntityType

/** A project field of a simple type, whose values are kept on the issue. */
class XdSimpleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdEntityType<XdSimpleProjectCustomField>()
}
