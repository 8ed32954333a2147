package jetbrains.youtrack.parser.base

/** A highlighted span of query text: its style class and an optional tooltip. */
class StyleRange(private val startOffset: Int, private val length: Int, private val styleClass: String?, private val title: String?) {
    fun getStartOffset() = startOffset

    fun getLength() = length

    fun getStyleClass() = styleClass

    fun getTitle() = title
}
