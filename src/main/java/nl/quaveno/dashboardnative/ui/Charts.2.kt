package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.dp

// Draws the price chart: the filled area, the price line coloured per group, the markers on the
// current and selected points and the dashed guide at the current point. Points are
// (timestamp, price, group) triples.
@Composable
fun PriceChart(
    points: List<Triple<Long, Float, String>>,
    currentIndex: Int,
    modifier: Modifier = Modifier,
) {
    // Fewer than two points draw no segment, and min() and max() below would throw on an empty
    // list.
    if (points.size < 2) return
    var selected by remember { mutableStateOf<Int?>(null) }
    val prices = points.map { it.second }
    // Padding 4% below the minimum and above the maximum keeps the extremes off the edges; the
    // floors keep span positive even when every price is zero.
    val lo = (prices.min() * 0.96f).coerceAtLeast(0.001f)
    val hi = prices.max() * 1.04f
    val span = (hi - lo).coerceAtLeast(0.001f)
    selected?.let { sel ->
        Row(Modifier.fillMaxWidth()) {
            Text(points[sel].second.toString(), color = Col.Text)
            Text("\u00d7", color = Col.Text, modifier = Modifier.clickable { selected = null })
        }
    }
    Box(modifier.fillMaxWidth().height(130.dp)) {
        Canvas(Modifier.fillMaxWidth().height(130.dp)) {
            // Each point sits in the middle of its own slot, matching the equal-weight tap boxes
            // below; a width of 300 with 3 points gives x = 50, 150, 250.
            val step = size.width / points.size
            // position of point i; the price maps to 10%..96% of the height from the bottom
            fun px(i: Int): Offset {
                // A price equal to lo maps to t = 0.1 and one equal to hi to t = 0.96.
                val t = ((points[i].second - lo) / span * 0.86f + 0.1f).coerceIn(0f, 1f)
                return Offset((i + 0.5f) * step, size.height * (1f - t))
            }
            // filled area under the price line, then the line itself
            val area = Path().apply {
                // Starting and ending at the bottom corners makes the fill reach both edges beyond
                // the first and last points.
                moveTo(0f, size.height)
                for (i in 0 until points.size) lineTo(px(i).x, px(i).y)
                lineTo(size.width, size.height); close()
            }
            drawPath(area, color = Col.Amber.copy(alpha = 0.08f))
            for (i in 0 until points.size - 1) {
                // The segment ending at the current point still counts as past and is dimmed.
                val past = i < currentIndex
                drawLine(
                    color = groupColor(points[i].third).copy(alpha = if (past) 0.35f else 0.95f),
                    start = px(i),
                    end = px(i + 1),
                    strokeWidth = 2.5f.dp.toPx(),
                )
            }
            // marker dots on the current and selected points
            listOfNotNull(currentIndex, selected).distinct().forEach { i ->
                drawCircle(
                    color = if (i == selected) Col.Text else Color(0xFFFBBF24),
                    radius = 3f.dp.toPx(),
                    center = px(i),
                )
            }
            // dashed vertical line at the current point
            val sx = (currentIndex + 0.5f) * step
            drawLine(Color(0xFFFBBF24), Offset(sx, 0f), Offset(sx, size.height),
                strokeWidth = 1.5f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f.dp.toPx(), 3f.dp.toPx())))
        }
        // one tap target per point; tapping the selected point again clears the selection
        Row(Modifier.fillMaxWidth().height(130.dp)) {
            points.indices.forEach { i ->
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .clickable { selected = if (selected == i) null else i }
                )
            }
        }
    }
}

/**
 * Any other group, including an empty one, is drawn amber.
 */
fun groupColor(group: String): Color = when (group) {
    "low" -> Col.Green; "high" -> Col.Red; else -> Col.Amber
}
