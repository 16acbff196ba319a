/*
 * Per-day value record; lo may be null and date defaults to null.
 */
package nl.quaveno.dashboardnative

data class WxDay(val day: String, val cond: String, val hi: Int, val lo: Int?, val date: String? = null)
