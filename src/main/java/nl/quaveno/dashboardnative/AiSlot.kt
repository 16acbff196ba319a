package nl.quaveno.dashboardnative

/** Eén slot van het AI-advies. */
data class AiSlot(val t: Long, val action: String, val powerW: Int, val soc: Float, val price: Float)
