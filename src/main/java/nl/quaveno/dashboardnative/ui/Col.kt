/*
 * Exposes each palette colour through a getter that reads currentColors.value again on every
 * access, so callers always get whatever palette currentColors holds at that moment.
 */
package nl.quaveno.dashboardnative.ui

/**
 * Internal, so only code in this module can use these shortcuts; the object stores no colour
 * values itself.
 */
internal object Col {
    val bg get() = currentColors.value.bg
    val bg2 get() = currentColors.value.bg2
    val line get() = currentColors.value.line
    val line2 get() = currentColors.value.line2
    val text get() = currentColors.value.text
    val muted get() = currentColors.value.muted
    val muted2 get() = currentColors.value.muted2
    val amber get() = currentColors.value.amber
    val green get() = currentColors.value.green
    val red get() = currentColors.value.red
    val blue get() = currentColors.value.blue
    val purple get() = currentColors.value.purple
    val teal get() = currentColors.value.teal
    val solar get() = currentColors.value.solar
    val grid get() = currentColors.value.grid
    val hot get() = currentColors.value.hot
    val cold get() = currentColors.value.cold
}
