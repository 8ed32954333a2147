package jetbrains.youtrack.core.dates

import org.joda.time.DateTimeZone

/** The instant whose wall-clock time in `to` is that of `time` in `from`. */
fun shiftTimeToZone(time: Long, from: DateTimeZone, to: DateTimeZone) = to.convertLocalToUTC(from.convertUTCToLocal(time), false)
