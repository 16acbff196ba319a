package nl.quaveno.dashboardnative

/**
 * nettoEur is negative when export earnings exceed import costs.
 */
data class FinancienDag(
    val date: String,
    val importEur: Float,   // kosten voor stroom die op deze dag werd verbruikt
    val exportEur: Float    // vergoeding voor stroom die op deze dag werd teruggeleverd
) { val nettoEur: Float get() = importEur - exportEur }
