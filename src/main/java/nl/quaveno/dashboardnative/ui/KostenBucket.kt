package nl.quaveno.dashboardnative.ui

/**
 * Eén kostenbucket; [nettoEur] = [importEur] min [exportEur] in EUR.
 */
data class KostenBucket(
    val key: String,
    val asLabel: String,
    val asSub: String,
    val titel: String,
    val importEur: Float,
    val exportEur: Float,
    val partial: Boolean = false,
) {
    /**
     * Computed on every read and negative when export exceeds import.
     */
    val nettoEur: Float get() = importEur - exportEur
}
