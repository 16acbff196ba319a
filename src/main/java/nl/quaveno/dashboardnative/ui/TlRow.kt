/*
 * Immutable timestamped row pairing a TlCat with title and detail text.
 */
package nl.quaveno.dashboardnative.ui

data class TlRow(
    val timeMs: Long,
    val cat: TlCat,
    val title: String,
    val detail: String,
)
