package jetbrains.youtrack.api.commands

import jetbrains.mps.webr.htmlComponent.bl.Range

/** One parsed token of a command. */
interface ICell : Range {
    /** The style used to underline the token. */
    fun getUnderlineStyle(): String
}
