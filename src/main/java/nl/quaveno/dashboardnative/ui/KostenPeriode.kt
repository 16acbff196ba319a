package nl.quaveno.dashboardnative.ui

/** Periodekeuze voor de kostenweergave. */
enum class KostenPeriode { DAG, MAAND, JAAR }
