package jetbrains.youtrack.restImport

import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.youtrack.core.persistent.issue.XdProject
import org.springframework.stereotype.Component

@Component
class ProjectByIdRestStringReader : TransformerStringReader<XdProject>("projectById") {
    override fun fromString(source: String) = XdProject.findByKey(source) ?: throw RESTNotFoundException("Project", source)
}
