package jetbrains.youtrack.reports.impl.distribution

/** One column of a distribution: its name, its value as text, and the search query of its issues. */
class ColumnJson(val name: String = "", val value: String = "0", val query: String = "")

/** A one-dimensional distribution: its columns, and the type of their values (int, float or Period). */
class ColumnsDataJson(val columns: List<ColumnJson> = emptyList(), val valueType: String? = "int")
