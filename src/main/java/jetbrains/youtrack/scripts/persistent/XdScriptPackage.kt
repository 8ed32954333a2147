package jetbrains.youtrack.scripts.persistent

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp

/** A workflow: a named package of scripts. */
class XdScriptPackage(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdScriptPackage>()

    var name by xdRequiredStringProp(unique = true)
    val scripts by xdChildren0_N<XdScript>("scriptPackage")

    /** Workflows are read by low-level admins. */
    fun isAccessible(operation: Operation) = xdLoggedInUser.let {
        it.hasPermission(Permission.ADMIN_UPDATE_APP) || operation == Operation.READ && it.hasPermission(Permission.ADMIN_READ_APP)
    }

    /** Writes each script as "<name>.js", then each extra file under its name without the number a temp file gets. */
    fun zipToFile(target: File, extraFiles: List<File>) = ZipOutputStream(target.outputStream()).use { zip ->
        scripts.asSequence().forEach { script ->
            zip.putNextEntry(ZipEntry("${script.name}.js"))
            zip.write(script.content.orEmpty().toByteArray())
        }
        extraFiles.forEach { file ->
            zip.putNextEntry(ZipEntry(file.name.replace(Regex("\\d+(\\.[^.]*)$"), "$1")))
            file.inputStream().use { it.copyTo(zip) }
        }
    }
}

/** One script of a workflow. */
class XdScript(entity: Entity) : XdEntity(entity) {
    companion object : XdEntityType<XdScript>()

    var name by xdRequiredStringProp()
    var content by xdBlobStringProp()
    var scriptPackage: XdScriptPackage? by xdLink0_1()
}
