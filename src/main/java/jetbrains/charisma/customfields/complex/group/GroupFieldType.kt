package jetbrains.charisma.customfields.complex.group

/** The type of the fields whose values are groups; no such type is registered here. */
interface GroupFieldType
