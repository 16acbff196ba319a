package nl.quaveno.dashboardnative.ui

// Grafiekstijl: als lijn of als staven.
enum class AiChartStyle { LINE, BARS }
