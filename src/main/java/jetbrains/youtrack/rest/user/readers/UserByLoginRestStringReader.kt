/*
 * A Spring string reader registered as userByLogin. It resolves a login with XdUser.findUser and
 * reports an unknown login as RESTNotFoundException with the RestEntities.USER kind.
 */
package jetbrains.youtrack.rest.user.readers

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.rest.RestEntities
import org.springframework.stereotype.Component

@Component
class UserByLoginRestStringReader : TransformerStringReader<XdUser>("userByLogin") {
    override fun fromString(source: String) = XdUser.findUser(source) ?: throw RESTNotFoundException(RestEntities.USER, source)
}
