/*
 * Defines four theme constants, each carrying a fixed label string as its readable name.
 */
package nl.quaveno.dashboardnative.ui

// Kleurenthema's met hun weergavenaam.
enum class AppTheme(val label: String) {
    STANDAARD("Standaard"),
    OCEAAN("Oceaan"),
    BOS("Bos"),
    ZONSONDERGANG("Zonsondergang"),
}
