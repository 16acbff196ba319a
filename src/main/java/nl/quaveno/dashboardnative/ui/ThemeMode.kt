package nl.quaveno.dashboardnative.ui

/** Licht/donker-modus; SYSTEM volgt de systeeminstelling. */
enum class ThemeMode {
    /**
     * Default value of DashTheme's mode parameter.
     */
    SYSTEM,
    LIGHT,
    DARK,
}
