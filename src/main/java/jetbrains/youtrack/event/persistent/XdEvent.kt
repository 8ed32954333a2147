package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/** One change of an entity, its target: who made it and when, the member it changed, and the entities it added. */
class XdEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdEvent>()

    var target: XdEntity? by xdLink0_1()
    var author: XdUser? by xdLink0_1()
    var timestamp by xdLongProp()
    var memberName by xdStringProp()
    val added by xdLink0_N<XdEntity>()
}
