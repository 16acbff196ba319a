/*
 * Per-hour value record; temp is required while rainPct and wind may be null.
 */
package nl.quaveno.dashboardnative

data class WxHour(val hhmm: String, val cond: String, val temp: Int, val rainPct: Int?, val wind: Int?)
