/*
 * One decoded TAF forecast period, with optional start and end times in milliseconds.
 */
package nl.quaveno.dashboardnative

data class TafPeriod(
    val kind: String,
    val fromMs: Long?,
    val toMs: Long?,
    val windTxt: String,
    val visTxt: String,
    val cloudTxt: String,
    val wxTxt: String
)
