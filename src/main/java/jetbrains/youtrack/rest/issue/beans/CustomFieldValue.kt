/*
 * Turns one project custom field's value on an issue into a "field" element holding parallel lists
 * of display strings and identifier strings, plus an optional color. Both lists are rendered from
 * the same value list at two detail levels, so entry i of value and entry i of valueId describe
 * the same value.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.persistent.issue.XdIssue

@XmlRootElement(name = "field")
@XmlType(name = "CustomFieldValue")
@XmlAccessorType(XmlAccessType.FIELD)
class CustomFieldValue : IssueField {
    @XmlElement(name = "value")
    lateinit var value: List<String>
    @XmlElement(name = "valueId")
    lateinit var valueId: List<String>
    @XmlElement(name = "color")
    var color: Color? = null

    private fun getValue(issue: XdIssue, field: XdProjectCustomField) = getValuePresentation(issue, field, DetalizationLevel.API)
    private fun getValueId(issue: XdIssue, field: XdProjectCustomField) = getValuePresentation(issue, field, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION)
    /**
     * A field holding two values yields two strings in getValues order, and an empty field yields
     * an empty list.
     */
    private fun getValuePresentation(issue: XdIssue, field: XdProjectCustomField, level: DetalizationLevel): List<String> {
        val renderer = field.valueRenderer
        return field.prototype.getValues(issue).map { renderer.render(it, level) }
    }

    private fun getColor(issue: XdIssue, field: XdProjectCustomField): Color? {
        val fieldColor = field.valueRenderer.getColor(field.prototype.type.getValue(issue.entity,
            field.prototype.entity))
        // A color with neither background nor foreground becomes null, so no color element is
        // written. If only one side is set, the other stays null inside Color.
        return if (fieldColor.bg() == null && fieldColor.fg() == null) {
            null
        } else {
            Color(fieldColor.bg(), fieldColor.fg())
        }
    }

    /**
     * Leaves both lateinit lists unset for unmarshalling.
     */
    constructor() : super()

    constructor(issue: XdIssue, field: XdProjectCustomField) : super(field.prototype.name) {
        value = getValue(issue, field)
        valueId = getValueId(issue, field)
        color = getColor(issue, field)
    }
}
