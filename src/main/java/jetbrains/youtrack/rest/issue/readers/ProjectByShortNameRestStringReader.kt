/*
 * Converts a project short name from a REST request into the matching project entity, registered
 * as the string reader named "projectByShortName".
 */
package jetbrains.youtrack.rest.issue.readers

import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.ProjectShortNameResolver

import org.springframework.stereotype.Component

@Component
class ProjectByShortNameRestStringReader : TransformerStringReader<Entity>("projectByShortName") {

    /**
     * The resolver bean is fetched and queried inside a transaction, and a null result becomes a
     * not-found error, so callers never receive null.
     */
    override fun fromString(source: String): Entity = transactional {
        (ServiceLocator.getBean("projectShortNameResolver") as ProjectShortNameResolver)
                .resolveByShortName(source)
                ?: throw RESTNotFoundException("Cannot find project $source")
    }
}
