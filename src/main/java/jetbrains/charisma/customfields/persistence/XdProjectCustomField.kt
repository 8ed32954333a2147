package jetbrains.charisma.customfields.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1

fun interface ValueRenderer {
    fun render(value: Any?, level: DetalizationLevel): String
}

/** A custom field attached to one project. */
abstract class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdProjectCustomField>()

    var project: XdProject by xdLink0_1()
    /** The field's place among the project's fields. */
    var ordinal by xdIntProp()

    open val valueRenderer = ValueRenderer { value, _ -> value?.toString().orEmpty() }
}

/** The project's custom fields in display order. */
val XdProject.sortedFields: XdQuery<XdProjectCustomField>
    get() = XdProjectCustomField.query(XdProjectCustomField::project eq this).sortedBy(XdProjectCustomField::ordinal)
