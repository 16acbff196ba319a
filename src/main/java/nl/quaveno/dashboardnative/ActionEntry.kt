package nl.quaveno.dashboardnative

/** Eén regel in het AI acties+status logboek. */
data class ActionEntry(val id: Int, val label: String, val time: Long, var status: String, var detail: String = "")
