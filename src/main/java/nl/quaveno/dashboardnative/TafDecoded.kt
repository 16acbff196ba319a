package nl.quaveno.dashboardnative

/** TAF/terminal forecast gedecodeerd. */
data class TafDecoded(
    val issuedAt: Long?,
    val validFromMs: Long?,
    val validToMs: Long?,
    val periods: List<TafPeriod>,
    val raw: String
)
