// Stand-in for the maker's web runtime: each request to a resource so marked runs in one store transaction,
// flushed when the method returns and reverted when the request throws (see RestApplication).
package jetbrains.mps.webr.rpc.rest.filter.runtime

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transactional
