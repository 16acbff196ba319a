package nl.quaveno.dashboardnative

/** Eén dag in het geprognosticeerd-vs-werkelijk logboek.
 *  expected kan null zijn (dan is alleen de werkelijke waarde bekend). */
data class AiLedgerDay(val date: String, val expected: Float?, val actual: Float)
