/*
 * Extension helpers that turn raw report values and periods into display text.
 */
package jetbrains.youtrack.rest.reports

import jetbrains.youtrack.timetracking.h
import jetbrains.youtrack.timetracking.m
import jetbrains.youtrack.timetracking.workTimeSettings

import org.joda.time.Period

/**
 * Parses the string according to valueType. Period and int become integers, with Period text
 * formatted by the work time settings, and float becomes a float. Other types throw
 * IllegalStateException, and unparsable text throws NumberFormatException.
 */
fun String.toValuePresentation(valueType: String): OldValuePresentation {
    return when (valueType) {
        "Period" -> OldValuePresentation(Integer.parseInt(this), workTimeSettings.format(Integer.parseInt(this)))
        "int" -> OldValuePresentation(Integer.parseInt(this), this)
        "float" -> OldValuePresentation(java.lang.Float.parseFloat(this), this)
        else -> throw IllegalStateException("unknown field type ${valueType}")
    }
}

/**
 * Uses only the hours and minutes fields and ignores days and seconds. For example, 2 hours 5
 * minutes gives 2, h, a space, 5, m. Zero in both gives an empty string.
 */
internal fun Period.toPeriodPresentation(): String {
    val minutes = getMinutes()
    val hours = getHours()
    val mStr = if (minutes > 0) "${minutes}${m}" else ""
    val hStr = if (hours > 0) "${hours}${h}${if (minutes > 0) " " else ""}" else ""
    return "${hStr}${mStr}"
}
