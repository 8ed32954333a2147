// Stand-in for the maker's web runtime: a business-logic error whose message is shown to the user.
package jetbrains.mps.webr.runtime.templateComponent

class LocalizedLogicException(message: String) : RuntimeException(message)
