// Stand-in for the maker's web runtime: a range of text with the code of its token type.
package jetbrains.mps.webr.htmlComponent.bl

interface Range {
    /** The first offset of the range. */
    val start: Int
    /** The offset past the range's end. */
    val end: Int
    val type: Int
}
