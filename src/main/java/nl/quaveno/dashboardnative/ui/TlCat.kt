/*
 * Fixed set of eight categories tagging both TimelineEvent and TlRow values.
 */
package nl.quaveno.dashboardnative.ui

enum class TlCat {
    LICHT, ROLLUIK, VENTILATIE, ACCU,
    VOCHT, BEVEILIGING, AANWEZIGHEID, MODUS
}
