// Stand-in for the maker's MPS closures runtime: the function types that Java code implements.
package jetbrains.mps.baseLanguage.closures.runtime

@Suppress("ClassName")
object _FunctionTypes {
    /** No parameter, no result, no checked exception. */
    fun interface _void_P0_E0 {
        operator fun invoke()
    }
}
