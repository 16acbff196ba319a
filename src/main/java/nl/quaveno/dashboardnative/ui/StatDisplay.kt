/*
 * Reusable Compose pieces for a dashboard: stat tiles, tappable info rows, a fill bar, a
 * collapsible section and a 24-hour history chart popup. Tiles and info rows do not open history
 * themselves. They read a callback from LocalHistoryOpener, whose default does nothing, so a
 * provider higher in the tree decides what a tap does. HistoryDialog gets its points from the view
 * model through a callback and draws them as a scaled line. The index returned by nearest maps a
 * touch x-position back to a point and is held as the current selection.
 */
package nl.quaveno.dashboardnative.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ShowChart
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import nl.quaveno.dashboardnative.DashViewModel

/** Een statistiek-tegel. [onClick] of [historyEid] maakt de hele tegel tikbaar. */
@Composable
fun StatTile(
    icon: ImageVector, value: String, label: String, color: Color,
    caption: String? = null, modifier: Modifier = Modifier,
    compact: Boolean = false, onClick: (() -> Unit)? = null,
    historyEid: String? = null, unit: String = ""   // directe geschiedenis-popup
) {
    // Without a provider above this tile, the default no-op opener is used, so a tile with only
    // historyEid still looks tappable but does nothing.
    val openHist = LocalHistoryOpener.current
    // onClick wins over historyEid; when both are null, clickFn is null, and the tile gets no
    // click handling and no chart icon.
    val clickFn: (() -> Unit)? = onClick ?: historyEid?.let { e -> { openHist(HistTarget(e, label, unit, color)) } }
    val base = modifier
        .clip(RoundedCornerShape(15.dp))
        .background(Col.bg2)
        .border(1.dp, Col.line, RoundedCornerShape(15.dp))
    // Click handling is added only when there is an action, so display-only tiles stay
    // non-interactive.
    val clickMod = if (clickFn != null) base.hapticClickable(onClick = clickFn) else base
    Column(clickMod.padding(if (compact) 9.dp else 12.dp)) {
        // The compact layout puts icon and value on one single-line row and never shows the
        // caption.
        if (compact) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, modifier = Modifier.size(14.dp), tint = color.copy(alpha = .7f))
                Text(value, modifier = Modifier.padding(start = 5.dp), color = color,
                    fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, fontFamily = jetBrainsMonoFamily,
                    softWrap = false, maxLines = 1)
                // The weighted spacer pushes the chart icon to the far right, and the icon appears
                // only for tappable tiles.
                if (clickFn != null) {
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Rounded.ShowChart, contentDescription = "Geschiedenis",
                        modifier = Modifier.size(13.dp), tint = Col.muted2)
                }
            }
            // Uppercasing uses the device's default locale, so casing rules follow the phone's
            // language rather than a fixed one.
            Text(label.uppercase(Locale.getDefault()), modifier = Modifier.padding(top = 4.dp), color = Col.muted2,
                fontSize = 10.sp, fontWeight = FontWeight.Bold, softWrap = false, maxLines = 1)
        } else {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, modifier = Modifier.size(22.dp), tint = color.copy(alpha = .7f))
                if (clickFn != null) {
                    Spacer(Modifier.weight(1f))
                    Icon(Icons.AutoMirrored.Rounded.ShowChart, contentDescription = "Geschiedenis",
                        modifier = Modifier.size(15.dp), tint = Col.muted2)
                }
            }
            Text(value, modifier = Modifier.padding(top = 6.dp), color = color,
                fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, fontFamily = jetBrainsMonoFamily)
            Text(label.uppercase(Locale.getDefault()), modifier = Modifier.padding(top = 5.dp), color = Col.muted2,
                fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // The caption exists only in the full layout and is skipped entirely when null.
            caption?.let { Text(it, modifier = Modifier.padding(top = 3.dp), color = Col.muted, fontSize = 12.sp) }
        }
    }
}

/** CompositionLocal om een geschiedenis-popup te openen. */
val LocalHistoryOpener = staticCompositionLocalOf<(HistTarget) -> Unit> { {} }

/** Een info-rij die tikbaar is voor historie. */
@Composable
fun InfoRowHist(label: String, value: String, eid: String, unit: String, color: Color, valueColor: Color = Col.text) {
    // This uses the same opener as StatTile, but unlike the tile the row is always clickable.
    val open = LocalHistoryOpener.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .hapticClickable({ open(HistTarget(eid, label, unit, color)) })
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The left group takes all spare width, which keeps the value pinned to the right edge.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Col.muted, fontSize = 15.sp)
            Icon(Icons.AutoMirrored.Rounded.ShowChart, "Geschiedenis", tint = Col.muted2,
                modifier = Modifier.padding(start = 6.dp).size(13.dp))
        }
        Text(value, color = valueColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    // The Divider is part of the row, so consecutive rows come out separated.
    Divider()
}

/**
 * f is a fill fraction clamped to 0.02–1: f = 0 still draws a 2% sliver and f = 1.4 fills the bar
 * completely.
 */
@Composable
fun Bar(f: Float, color: Color) {
    Box(Modifier.fillMaxWidth().height(11.dp).clip(RoundedCornerShape(6.dp))
        .background(Col.bg).border(1.dp, Col.line, RoundedCornerShape(6.dp))) {
        Box(Modifier.fillMaxWidth(f.coerceIn(0.02f, 1f)).fillMaxHeight()
            .clip(RoundedCornerShape(6.dp)).background(color))
    }
}

@Composable
fun ExpandableInfo(title: String = "Meer info", content: @Composable ColumnScope.() -> Unit) {
    // Open state lives in this call site only; it starts collapsed and resets if the section
    // leaves composition.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 18.dp)
        .clip(RoundedCornerShape(16.dp)).background(Col.bg2)
        .border(1.dp, Col.line, RoundedCornerShape(16.dp))
        .animateContentSize()) {
        // Tapping the header toggles open; animateContentSize on the outer column animates the
        // height change.
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(13.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), color = Col.text,
                fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Icon(if (open) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null, tint = Col.muted)
        }
        // The content is composed only while open, so collapsed sections do no work for their
        // children.
        if (open) Column(Modifier.fillMaxWidth().padding(start = 13.dp, end = 13.dp, bottom = 6.dp),
            content = content)
    }
}

/** Kleine grafiek-popup voor één sensor [t] (24 u). Tik een punt voor de exacte waarde
 *  + tijd (plus een verticale lijn); sleep langs de lijn om de selectie te verplaatsen. */
@Composable
fun HistoryDialog(vm: DashViewModel, t: HistTarget, onClose: () -> Unit) {
    // Null means the fetch has not answered yet, which is kept distinct from an empty or one-point
    // list.
    var points by remember { mutableStateOf<List<Pair<Long, Float>>?>(null) }
    // Keyed on eid, so the fetch reruns for a different sensor; the result arrives through the
    // callback and replaces points.
    LaunchedEffect(t.eid) { vm.fetchHistory(t.eid, 24) { points = it } }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("Sluiten") } },
        title = { Text(t.title) },
        text = {
            val pts = points
            when {
                pts == null -> Box(Modifier.fillMaxWidth().height(170.dp), contentAlignment = Alignment.Center) {
                    Text("Laden…", color = Col.muted2, fontSize = 13.sp)
                }
                // A line needs at least two points; with fewer, both the path and the time span
                // would be meaningless.
                pts.size < 2 -> Box(Modifier.fillMaxWidth().height(170.dp), contentAlignment = Alignment.Center) {
                    Text("Geen geschiedenis", color = Col.muted2, fontSize = 13.sp)
                }
                else -> {
                    // span is floored at 0.001 so a flat series does not divide by zero; every
                    // value then equals lo and the line sits at the bottom margin.
                    val lo = pts.minOf { it.second }; val hi = pts.maxOf { it.second }
                    val span = (hi - lo).coerceAtLeast(0.001f)
                    // x-positions are measured from the first and last point, so points are
                    // expected in time order; tSpan is floored at 1 so equal timestamps do not
                    // divide by zero.
                    val t0 = pts.first().first
                    val tSpan = (pts.last().first - t0).toFloat().coerceAtLeast(1f)
                    // The selection is a point index and is reset when the sensor changes because
                    // it is remembered per eid.
                    val selectedState = remember(t.eid) { mutableStateOf<Int?>(null) }
                    val sel = selectedState.value
                    // The Dutch locale gives an abbreviated Dutch weekday plus 24-hour time.
                    val fmt = remember { SimpleDateFormat("EEE HH:mm", Locale("nl")) }
                    Column {
                        if (sel != null) {
                            // The clamp keeps a remembered index valid if a shorter list replaces
                            // pts.
                            val p = pts[sel.coerceIn(0, pts.size - 1)]
                            Text("${fmt.format(Date(p.first))}   ·   ${fmt1(p.second)}${t.unit}",
                                color = t.color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        } else {
                            // The last point is shown as the current value, next to the series
                            // minimum and maximum.
                            Text("nu ${fmt1(pts.last().second)}${t.unit} · min ${fmt1(lo)} · max ${fmt1(hi)}",
                                color = Col.muted, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(10.dp))
                        Canvas(
                            modifier = Modifier.fillMaxWidth().height(160.dp)
                                .pointerInput(pts) {
                                    detectTapGestures { o ->
                                        selectedState.value = nearest(t0, tSpan, pts, o.x, size.width.toFloat())
                                    }
                                }
                                .pointerInput(pts) {
                                    // The drag start selects straight away, and each move then
                                    // reselects, so the marker follows the finger along the line.
                                    detectDragGestures(
                                        onDragStart = { o ->
                                            selectedState.value = nearest(t0, tSpan, pts, o.x, size.width.toFloat())
                                        }
                                    ) { change, _ ->
                                        selectedState.value =
                                            nearest(t0, tSpan, pts, change.position.x, size.width.toFloat())
                                    }
                                }
                        ) {
                            // de lijn gebruikt 90% van de hoogte, met 5% marge boven en onder
                            val path = Path()
                            // Time maps linearly to width; values map into the middle 90% with y
                            // inverted. With height 200, lo 10 and hi 20, value 15 gives y = 190 −
                            // 0.5·180 = 100, value 10 gives 190 and value 20 gives 10.
                            pts.forEachIndexed { i, p ->
                                val x = (p.first - t0) / tSpan * size.width
                                val y = size.height * 0.95f - (p.second - lo) / span * size.height * 0.9f
                                // The first point starts the path and every later point extends
                                // it, giving one connected polyline.
                                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                            }
                            // The stroke width is in pixels, not dp, so its visual thickness
                            // depends on screen density.
                            drawPath(path, color = t.color, style = Stroke(width = 3.5f))
                            // The marker repeats the path's mapping so it lands exactly on the
                            // line, with a full-height guide and a ring made from two circles.
                            if (sel != null) {
                                val p = pts[sel.coerceIn(0, pts.size - 1)]
                                val x = (p.first - t0) / tSpan * size.width
                                val y = size.height * 0.95f - (p.second - lo) / span * size.height * 0.9f
                                drawLine(Col.muted2, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1.5f)
                                drawCircle(t.color, radius = 7f, center = Offset(x, y))
                                drawCircle(Col.bg2, radius = 3.5f, center = Offset(x, y))
                            }
                        }
                        // Only the hint text depends on the selection; it changes once a point has
                        // been chosen.
                        Text(if (sel != null) "tik elders of sleep langs de lijn" else "tik op de grafiek voor tijd + waarde · laatste 24 uur",
                            modifier = Modifier.padding(top = 4.dp), color = Col.muted2, fontSize = 10.sp)
                    }
                }
            }
        },
        containerColor = Col.bg2, titleContentColor = Col.text
    )
}

/** index van het punt dichtst bij x-positie [x] op een canvas van breedte [width] */
internal fun nearest(t0: Long, tSpan: Float, pts: List<Pair<Long, Float>>, x: Float, width: Float): Int {
    // Touches outside the canvas clamp to the ends. For width 400, x 100 maps to 0.25·tSpan after t0.
    val t = ((x / width).coerceIn(0f, 1f)) * tSpan
    // An empty list returns 0. Because the comparison is strict, a tie keeps the earlier index.
    var best = 0; var bd = Float.MAX_VALUE
    // This is a linear scan per gesture event. Example: points at 0 h, 10 h and 24 h with x at a
    // quarter of the width give t = 6 h; the distances are 6, 4 and 18, so index 1 is returned.
    pts.forEachIndexed { i, p -> val d = abs((p.first - t0).toFloat() - t); if (d < bd) { bd = d; best = i } }
    return best
}
