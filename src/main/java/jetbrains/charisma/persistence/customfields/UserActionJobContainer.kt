package jetbrains.charisma.persistence.customfields

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import jetbrains.exodus.entitystore.Entity
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/** Runs the jobs that users start, one at a time, in the background; a job waits for the request's transaction. */
object UserActionJobContainer {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "user-action-jobs").apply { isDaemon = true } }
    private val jobs = ConcurrentHashMap<List<Entity>, Future<*>>()

    /** Queues the job, unless one for the same entities is still pending, which is returned instead. */
    fun getOrCreateJob(job: Runnable, name: String, entities: Array<Entity>): Future<*> = jobs.compute(entities.toList()) { _, pending ->
        pending?.takeUnless { it.isDone } ?: executor.submit {
            logger.info { "Job started: $name" }
            runCatching { job.run() }.onFailure { logger.error(it) { "Job failed: $name" } }
        }
    }!!
}

val userActionJobContainer = UserActionJobContainer
