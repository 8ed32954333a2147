// Stand-in for the maker's MPS dates runtime: comparison of instants at a precision.
package jetbrains.mps.baseLanguage.dates.runtime

import org.joda.time.DateTimeFieldType
import org.joda.time.chrono.ISOChronology

enum class CompareType { LT, LE, EQ, NE, GE, GT }

object DateTimeOperations {
    /** Compares the instants rounded down to the precision (in UTC); a null equals only a null and orders before any instant. */
    @JvmStatic
    fun compare(left: Long?, op: CompareType, right: Long?, precision: DateTimeFieldType): Boolean {
        val order = compareValues(left?.let { round(it, precision) }, right?.let { round(it, precision) })
        return when (op) {
            CompareType.LT -> order < 0
            CompareType.LE -> order <= 0
            CompareType.EQ -> order == 0
            CompareType.NE -> order != 0
            CompareType.GE -> order >= 0
            CompareType.GT -> order > 0
        }
    }

    private fun round(time: Long, precision: DateTimeFieldType) = precision.getField(ISOChronology.getInstanceUTC()).roundFloor(time)
}
