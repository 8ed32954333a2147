/*
 * A Spring string reader registered as tagName. It finds a tag by name with XdIssueTag.find,
 * passing the logged-in user, and turns a null result into RESTNotFoundException naming Tag.
 */
package jetbrains.youtrack.rest.user.readers

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.persistent.XdIssueTag
import org.springframework.stereotype.Component

/** The tag of that name that the logged-in user sees. */
@Component
class TagNameRestStringReader : TransformerStringReader<XdIssueTag>("tagName") {
    override fun fromString(source: String) = XdIssueTag.find(xdLoggedInUser, source) ?: throw RESTNotFoundException("Tag", source)
}
