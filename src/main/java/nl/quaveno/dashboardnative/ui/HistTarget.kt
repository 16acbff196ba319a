package nl.quaveno.dashboardnative.ui

import androidx.compose.ui.graphics.Color

/** Sensor voor de history-chart. */
data class HistTarget(
    val eid: String,
    val title: String,
    val unit: String,
    val color: Color,
)
