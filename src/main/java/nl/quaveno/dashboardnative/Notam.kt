/*
 * Holds the fields of one parsed NOTAM, with optional start and end times.
 */
package nl.quaveno.dashboardnative

data class Notam(val num: String, val fromMs: Long?, val toMs: Long?, val est: Boolean, val traffic: String, val text: String)
