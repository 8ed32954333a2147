package jetbrains.youtrack.core

import mu.KLoggable
import mu.KLogger

/** A logging base whose logger writes to the security category. */
open class KSecurityLogging : KLoggable {
    override val logger: KLogger = logger("jetbrains.youtrack.security")
}
