package jetbrains.youtrack.security

/** Permissions are worked out from the flushed data on each check, so there is no cache to wait for. */
object SecurityCacheContainer {
    fun waitForPermissionCacheRecalculation() {}
}

val securityCacheContainer = SecurityCacheContainer
