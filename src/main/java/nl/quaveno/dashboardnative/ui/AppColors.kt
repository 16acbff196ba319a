/*
 * Bundles one full colour palette as Compose Color values in a single data class; all seventeen
 * fields are required, since none has a default.
 */
package nl.quaveno.dashboardnative.ui

import androidx.compose.ui.graphics.Color

data class AppColors(
    val bg: Color,
    val bg2: Color,
    val line: Color,
    val line2: Color,
    val text: Color,
    val muted: Color,
    val muted2: Color,
    val amber: Color,
    val green: Color,
    val red: Color,
    val blue: Color,
    val purple: Color,
    val teal: Color,
    val solar: Color,
    val grid: Color,
    val hot: Color,
    val cold: Color,
)
