package jetbrains.youtrack.eventSource

object EventMergeProvider {
    /** The longest time, in milliseconds, between events of one author that are shown as one change. */
    val mergeIdleTime = 60_000L
}

val eventMergeProvider = EventMergeProvider
