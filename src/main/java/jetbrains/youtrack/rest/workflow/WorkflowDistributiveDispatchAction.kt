/*
 * Serves a workflow script package as a downloadable zip. The factory creates an Action bound to
 * the request's id. On entry, inside a transaction, the Action finds the package, checks read
 * access and writes the workflow-scoped custom field metadata as XML to a temporary file. It then
 * zips that XML together with the package into a second temporary file. The returned response
 * streams the zip to the client and deletes it afterwards.
 */
package jetbrains.youtrack.rest.workflow

import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import javax.servlet.http.HttpServletResponse
import javax.xml.bind.JAXBContext
import javax.xml.bind.JAXBElement
import javax.xml.bind.Marshaller
import javax.xml.namespace.QName
import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.misc.FileUtil
import jetbrains.charisma.persistence.customfields.meta.YCustomField
import jetbrains.charisma.persistence.customfields.meta.YProject
import jetbrains.charisma.persistence.customfields.meta.YProjects
import jetbrains.charisma.persistence.customfields.meta.YType
import jetbrains.charisma.persistence.customfields.meta.YTypeReference
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory
import jetbrains.mps.webr.runtime.templateComponent.ActionController
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory
import jetbrains.mps.webr.runtime.templateComponent.IdParameter
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.tryFindById
import jetbrains.youtrack.scripts.gaprest.yDataLoader
import jetbrains.youtrack.scripts.persistent.XdScriptPackage
import jetbrains.youtrack.workflow.Localization
import mu.KLogging
import org.apache.commons.io.IOUtils
import org.springframework.stereotype.Service
import webr.framework.runtime.response.ResponseAction

@Service("jetbrains.youtrack.workflow.rest.WorkflowDistributive_DispatchAction")
class WorkflowDistributiveDispatchAction : ActionFactory("WorkflowDistributive") {

    /**
     * Each request gets a fresh Action. A null idParameter is accepted here and later produces a
     * not-found response.
     */
    override fun createAction(idParameter: String?, windowId: String): ActionController = Action(windowId, this, idParameter)

    class Action(windowId: String, actionFactory: ActionFactory, idParameter: String?) : ActionController("dispatchAction", windowId, actionFactory) {
        init {
            setIdParameter(IdParameter("id", idParameter))
        }

        override fun getActionParameterNames() = arrayOf("id")

        // The result is one of four: a missing or blank id gives not found, an unknown package or
        // failed lookup gives not found, lacking read access gives forbidden, and otherwise the
        // zip download. Any failure while building the files deletes both temp files and rethrows,
        // wrapping checked throwables in RuntimeException.
        override fun doEnterAction(): ResponseAction = transactional {
            if ((getActionParameters()["id"] as CharSequence?).isNullOrBlank()) {
                return@transactional ResponseFactory.getInstance().getNotFoundResponse(Localization.fileNameIsEmpty())
            }

            val ext = ".zip"
            val id = getActionParameters()["id"] as String
            val workflow = try {
                tryFindById(XdScriptPackage, id)
            } catch (e: Throwable) {
                null
            } ?: return@transactional ResponseFactory.getInstance().getNotFoundResponse(Localization.workflowNotFound(id))
            val fileName = workflow.name

            if (!workflow.isAccessible(Operation.READ)) {
                return@transactional ResponseFactory.getInstance().getForbiddenResponse(Localization.accessDeniedToWorkflow())
            }
            var file: File? = null
            var cfFile: File? = null
            try {
                val newCfFile = File.createTempFile("customFields", ".xml")!!
                // deleteOnExit is only a fallback, because both files are deleted explicitly
                // below.
                newCfFile.deleteOnExit()
                cfFile = newCfFile
                val cfData : YProjects = retrieveAndTransformYProjects()
                val context = JAXBContext.newInstance(YProjects::class.java)
                val marshaller = context.createMarshaller()
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true)
                // JAXB_FRAGMENT leaves out the XML declaration. The JAXBElement supplies the root
                // element name instance, which YProjects is given here without any annotation of
                // its own.
                marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true)
                val element = JAXBElement(QName("instance"), YProjects::class.java, cfData)
                FileWriter(cfFile).use { marshaller.marshal(element, it) }

                val newFile = FileUtil.createTempFile("workflow", ext)!!
                newFile.deleteOnExit()
                file = newFile
                workflow.zipToFile(newFile, listOf(cfFile))
                // The XML is needed only until it is inside the archive, so it is removed right
                // after zipping.
                cfFile.delete()
            } catch (t: Throwable) {
                file?.delete()
                cfFile?.delete()
                throw (t as? RuntimeException) ?: RuntimeException(t)
            }

            // The zip stays on disk until this action runs. If the code reaches this point, file
            // has been assigned, because every earlier failure rethrows.
            return@transactional object : ResponseAction {
                override fun doAction(response: HttpServletResponse) {
                    response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + ext + '"')
                    response.setContentLength(file.length().toInt())
                    response.setContentType("application/zip")
                    FileInputStream(file).use { IOUtils.copy(it, response.getOutputStream()) }

                    // If the delete fails, removal is left to JVM exit.
                    file?.let { if (!it.delete()) it.deleteOnExit() }
                }
            }
        }

        // Bundles, types and groups are passed through unchanged. Only projects and
        // projectDefaults have their field types rewritten.
        private fun retrieveAndTransformYProjects(): YProjects {
            // type names substituted in the exported custom fields
            val toReplace = mapOf("dateTime" to "instant", "text" to "string")
            val yProjects = yDataLoader.getYProjects(AccessControlDomain.WORKFLOW)
            val bundles = yProjects.bundles
            val types = yProjects.types
            val projects = yProjects.projects.map { replaceTypes(it, toReplace, yProjects.types) }
            val projectDefaults = replaceTypes(yProjects.projectDefaults, toReplace, yProjects.types)
            val groups = yProjects.groups
            return YProjects(bundles, types, projects, projectDefaults, groups)
        }

        // Each field is looked up by its type name in the mapping. For example, a field of type
        // text becomes a new YCustomField with the same name, localized name, domain and id, whose
        // typeRef points at the YType named string and keeps the old cardinality. Fields whose
        // type has no mapping are reused as they are. first throws if the target type is absent
        // from yTypes.
        private fun replaceTypes(yProject: YProject, mapping: Map<String, String>, yTypes: List<YType>): YProject = YProject(
            yProject.name,
            yProject.fields.map { field ->
                mapping[field.type.name]?.let { newTypeName ->
                    val newType = yTypes.first { it.name == newTypeName }
                    val newField = YCustomField(
                        field.name,
                        field.localizedName,
                        field.domain,
                        field.id
                    )
                    // The new field's type is set only through this reference, so cardinality must
                    // be copied explicitly.
                    newField.typeRef = YTypeReference(newType, field.typeRef.cardinality)
                    newField
                } ?: field
            },
            yProject.links
        )
    }

    companion object : KLogging()
}
