// Stand-in for the maker's web runtime: the marker of JAX-RS root resources, and the named string readers
// that convert the path parameters marked with @Transformer.
package jetbrains.mps.webr.rpc.rest.runtime

interface Resource

@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transformer(val value: String)

abstract class TransformerStringReader<T>(val name: String) {
    abstract fun fromString(source: String): T
}
