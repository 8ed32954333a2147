package jetbrains.youtrack.reports.impl.time

/** The work logged on the report's issues: each item's author, work type and minutes. */
class LoggedWorkJson(val items: List<Item> = emptyList()) {
    class Item(val user: String = "", val type: String? = null, val issue: String = "", val minutes: Int = 0)
}
