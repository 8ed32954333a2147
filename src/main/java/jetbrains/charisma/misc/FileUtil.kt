package jetbrains.charisma.misc

import java.io.File

object FileUtil {
    /** A new file in the temp folder of data.dir. */
    fun createTempFile(prefix: String, suffix: String): File? =
        File(System.getProperty("data.dir", "data"), "temp").let { it.mkdirs(); File.createTempFile(prefix, suffix, it) }
}
