package jetbrains.youtrack.config

import java.util.Properties

/** The application's version and build: the project's version "1.0.0" gives version "1.0" and build "0". */
object CentralManager {
    private val projectVersion = Properties().apply {
        CentralManager::class.java.getResourceAsStream("/version.properties").use { load(it) }
    }.getProperty("version")

    val applicationVersion: String = projectVersion.substringBeforeLast('.')
    val applicationBuild: String = projectVersion.substringAfterLast('.')
}

val centralManager = CentralManager
