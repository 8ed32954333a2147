package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink0_N

/** An entity whose visibility can be limited to groups; no group means visible to everyone. */
abstract class XdVisibilityEntity(entity: Entity) : XdEntity(entity) {
    val permittedGroup by xdLink0_N<XdUserGroup>()
}
