package nl.quaveno.dashboardnative.ui

/** Periodekeuze voor de kostenweergave. */
internal enum class KostenPeriode { DAG, MAAND, JAAR }
