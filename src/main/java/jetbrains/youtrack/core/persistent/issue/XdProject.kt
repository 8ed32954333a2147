package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdRequiredStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProject>() {
        fun findByKey(key: String) = query(XdProject::shortName eq key).firstOrNull()
    }

    var name by xdRequiredStringProp(unique = true)
    var shortName by xdRequiredStringProp(unique = true)
}
