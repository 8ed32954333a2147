package jetbrains.youtrack.reports.impl

/** Counts for each day of a report's range. */
open class DaysJson(val days: List<Day> = emptyList()) {
    /** A day (its start, UTC milliseconds) and its counts by name. */
    class Day(val day: Long = 0, val counts: Map<String, Int> = emptyMap())
}
