package nl.quaveno.dashboardnative

/** Eén door de gateway gemelde dreiging, zoals de Huis-tab hem toont. */
data class Threat(val time: Long, val severity: String, val title: String, val source: String)
