/*
 * Models the smoke and CO alarm state; CO takes precedence in title and text, so the CO message
 * shows when both are set.
 */
package nl.quaveno.dashboardnative

/** Toestand van de rook- en koolmonoxidemelder. */
data class SmokeCoState(val smoke: Boolean, val co: Boolean) {
    val active: Boolean get() = smoke || co
    val title: String get() = if (co) "CO-alarm!" else "Rookmelder!"
    val text: String get() = if (co) "Koolmonoxide gedetecteerd — controleer direct."
                             else "Rook gedetecteerd — controleer direct."
}
