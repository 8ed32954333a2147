// Stand-in for the maker's web runtime: a text range [start, end) with a token type code.
package jetbrains.mps.webr.htmlComponent.bl

interface Range {
    val start: Int
    val end: Int
    val type: Int
}
