/*
 * Immutable record of one timestamped entity event, tagged with a TlCat.
 */
package nl.quaveno.dashboardnative.ui

data class TimelineEvent(
    val timeMs: Long,
    val entityId: String,
    val name: String,
    val cat: TlCat,
    val message: String,
)
