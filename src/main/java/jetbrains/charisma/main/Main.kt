/*
 * Starts the application: opens the in-memory store under data.dir, scans for entity types and
 * Spring beans, fills a fresh store with initial data, and then starts Jetty. The Spring context
 * built in start is passed to the REST application. Initial data is made in one store transaction.
 * Every later step in start depends on the store being open, and the server only starts once the
 * context has been refreshed.
 */
package jetbrains.charisma.main

import java.io.File
import java.util.EnumSet
import javax.servlet.DispatcherType
import jetbrains.charisma.customfields.predefined.createPredefinedFields
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.mps.webr.runtime.templateComponent.ActionServlet
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.RestApplication
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.timetracking.persistence.XdWorkItemType
import kotlinx.dnq.XdModel
import mu.KotlinLogging
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.glassfish.jersey.servlet.ServletContainer
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner
import org.springframework.core.type.filter.AssignableTypeFilter
import webr.framework.controller.BaseApplication

private val logger = KotlinLogging.logger {}

/** Serves the REST API under /rest; the settings are the system properties port, data.dir, root.password and base.url. */
object Main {
    @JvmStatic
    fun main(args: Array<String>) {
        // join blocks the main thread until the server stops, so the process stays alive.
        start().join()
    }

    fun start(): Server {
        // The store must be open before anything reads or writes entities; data.dir defaults to
        // "data" in the working directory.
        MemoryStore.open(File(System.getProperty("data.dir", "data")))
        XdModel.scan("jetbrains")
        val context = AnnotationConfigApplicationContext()
        // The scanner keeps Spring's default component filters and also takes any subclass of
        // Resource as a bean.
        ClassPathBeanDefinitionScanner(context).apply { addIncludeFilter(AssignableTypeFilter(Resource::class.java)) }.scan("jetbrains", "webr")
        context.refresh()
        // Initial data is made only when the store is empty, so a restart keeps the existing users
        // and never makes a second root.
        if (MemoryStore.isEmpty) MemoryStore.transactional { createInitialData() }

        // The port defaults to 8080; a value that is not a number makes toInt throw before the
        // server is built.
        val server = Server(System.getProperty("port", "8080").toInt())
        server.handler = ServletContextHandler(ServletContextHandler.SESSIONS).apply {
            // The filter covers every path but only REQUEST dispatches, so forwards and includes
            // skip it.
            addFilter(BaseApplication::class.java, "/*", EnumSet.of(DispatcherType.REQUEST))
            addServlet(ServletHolder(ServletContainer(RestApplication(context))), "/rest/*")
            addServlet(PersistentFileServlet::class.java, "/_persistent/*")
            addServlet(ActionServlet::class.java, "/action/*")
        }
        server.start()
        return server
    }

    /**
     * The all-users group, the guest, root holding every permission in all projects, the predefined fields, the
     * built-in link types and work item types, and the application's settings.
     */
    private fun createInitialData() {
        XdUserGroup.new("All Users") { allUsersGroup = true }
        XdUser.new {
            login = "guest"
            fullName = "Guest"
            isGuest = true
        }
        // Without the property, a random password is made and logged at warn level; the log is the
        // only place it appears.
        val rootPassword = System.getProperty("root.password") ?: PasswordGenerator.generate().also {
            logger.warn { "No root.password is set: root's password is $it" }
        }
        val root = XdUser.new {
            login = "root"
            fullName = "root"
            password = rootPassword
        }
        XdUserRole.new {
            role = XdRole.new {
                name = "System Admin"
                // The role takes every Permission value, and with allProjects it applies in every
                // project.
                Permission.values().forEach { addPermission(it) }
            }
            user = root
            allProjects = true
        }
        createPredefinedFields()
        XdIssueLinkPrototype.createDefaults()
        XdWorkItemType.createDefaults()
        // Reading this property creates the settings entity, with maxExportItems 500, because none
        // exists yet.
        xdApplicationMetaData
    }
}
