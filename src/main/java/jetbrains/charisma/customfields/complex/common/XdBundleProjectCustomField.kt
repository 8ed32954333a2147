package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N

/** A project field whose values come from a value bundle (enum, state, version, build, owned). */
class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdEntityType<XdBundleProjectCustomField>()

    override var bundle: XdFieldBundle by xdLink0_1()
    val defaultValues by xdLink0_N<XdField>()
}
