package nl.quaveno.dashboardnative.ui

// Grafiekstijl: als lijn of als staven.
internal enum class AiChartStyle { LINE, BARS }
