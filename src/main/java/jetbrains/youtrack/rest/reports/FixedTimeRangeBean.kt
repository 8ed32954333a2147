/*
 * Time range with optional from and to bounds, serialized under those names.
 */
package jetbrains.youtrack.rest.reports

import com.fasterxml.jackson.annotation.JsonProperty

data class FixedTimeRangeBean(
        @JsonProperty("from") var from: Long? = null,
        @JsonProperty("to") var to: Long? = null)
