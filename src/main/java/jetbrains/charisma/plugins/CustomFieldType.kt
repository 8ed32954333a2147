package jetbrains.charisma.plugins

/** A field type as the plugins declare it: such as "enum[1]", one value of the kind "enum". */
interface CustomFieldType {
    val name: String
    val valueType: String
    val isMultiValue: Boolean
}
