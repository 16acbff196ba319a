package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

@Composable
fun PriceChart(series: List<Triple<Long, Float, String>>) {
    if (series.isEmpty()) {
        Box(Modifier.fillMaxWidth().height(70.dp), contentAlignment = Alignment.Center) {
            Text("Prijzen laden…", color = Col.muted2, fontSize = 13.sp)
        }
        return
    }
    val nowMs = System.currentTimeMillis()
    // This is the last point that has already started. If every point lies in the future,
    // indexOfLast gives -1 and the clamp turns that into 0.
    val nowIdx = series.indexOfLast { it.first <= nowMs }.coerceIn(0, series.size - 1)
    // The selection resets whenever the number of points changes, so an old index can never point
    // past the end of a shorter list. A new list of the same length keeps the selection.
    var selected by remember(series.size) { mutableStateOf<Int?>(null) }
    val maxP = series.maxOf { it.second }
    val minP = series.minOf { it.second }
    // The floor prevents a division by zero when all prices are equal and the span would be 0.
    val span = (maxP - minP).coerceAtLeast(0.001f)
    // On ties, the earliest point with the lowest price wins. The same holds for the peak below.
    val cheapIdx = series.indexOfFirst { it.second == minP }
    val peakIdx = series.indexOfFirst { it.second == maxP }

    // Header toont ALTIJD het geselecteerde punt (of het huidige blok als
    // niets geselecteerd is).
    val focusIdx = (selected ?: nowIdx).coerceIn(0, series.size - 1)
    val (focusMs, focusPrice, focusGroup) = series[focusIdx]
    val focusC = Calendar.getInstance().apply { timeInMillis = focusMs }
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val left = if (selected == null) "Nu →"
        else String.format("%02d:%02d →", focusC.get(Calendar.HOUR_OF_DAY), focusC.get(Calendar.MINUTE))
        Text(left, color = Col.muted2, fontSize = 11.sp, modifier = Modifier.padding(end = 6.dp))
        Text(
            "${eur(focusPrice, 3)}/kWh",
            color = groupColor(focusGroup),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.weight(1f))
        if (selected != null) {
            val iS = remember { MutableInteractionSource() }
            Text(
                "× wis",
                color = Col.muted2,
                fontSize = 11.sp,
                modifier = Modifier.clickable(iS, null) { selected = null },
            )
        } else {
            Text("← sleep · tik op de lijn", color = Col.muted2, fontSize = 10.sp)
        }
    }

    val barW = 10.dp
    val chartH = 84.dp
    // This is 10 dp per point, so 96 points make a 960 dp wide strip.
    val totalW = barW * series.size
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Scroll zodat het huidige punt (met wat marge links) in beeld staat.
    LaunchedEffect(series.size) {
        val barPx = with(density) { barW.toPx() }
        // This keeps four bars of margin to the left of now. For example, nowIdx 40 scrolls to 36
        // × barPx. It only runs again when the list length changes.
        scroll.scrollTo((maxOf(nowIdx - 4, 0) * barPx).toInt())
    }

    Column(Modifier.fillMaxWidth().horizontalScroll(scroll)) {
        // Each point gets an invisible tap target barW wide underneath the Canvas. The Canvas
        // itself has no click modifier.
        Box(Modifier.width(totalW).height(chartH), contentAlignment = Alignment.TopStart) {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                series.forEachIndexed { i, _ ->
                    val iS = remember { MutableInteractionSource() }
                    Box(
                        Modifier.width(barW).fillMaxHeight()
                            .clickable(iS, null) { selected = i },
                    )
                }
            }
            Canvas(Modifier.width(totalW).height(chartH)) { drawChart(series, nowIdx, minP, span, { selected = it }, this) }
        }
        // The label row has the same width as the chart, and each label sits in a barW box, even
        // an empty one, so labels stay under their bars.
        Row(Modifier.width(totalW), verticalAlignment = Alignment.Top) {
            series.forEachIndexed { i, (epoch, _, _) ->
                val isNow = i == nowIdx
                val cal = Calendar.getInstance().apply { timeInMillis = epoch }
                val h = cal.get(Calendar.HOUR_OF_DAY)
                val mi = cal.get(Calendar.MINUTE)
                val lab = when {
                    isNow -> "nu"
                    // Calendar.MONTH is zero-based, which is why 1 is added.
                    h == 0 && mi == 0 -> "${cal.get(Calendar.DAY_OF_MONTH)}/${cal.get(Calendar.MONTH) + 1}"
                    // Only every third whole hour gets a label.
                    h % 3 == 0 && mi == 0 -> "$h"
                    else -> ""
                }
                Box(Modifier.width(barW), contentAlignment = Alignment.Center) {
                    Text(
                        lab,
                        color = if (isNow) Col.amber else Col.muted2,
                        fontSize = 8.sp,
                        fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal,
                        softWrap = false,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
        }
    }
    val cc = Calendar.getInstance().apply { timeInMillis = series[cheapIdx].first }
    val pc = Calendar.getInstance().apply { timeInMillis = series[peakIdx].first }
    Text(
        String.format(
            "goedkoopst %02d:%02d %s · duurst %02d:%02d %s",
            cc.get(Calendar.HOUR_OF_DAY), cc.get(Calendar.MINUTE), eur(minP, 3),
            pc.get(Calendar.HOUR_OF_DAY), pc.get(Calendar.MINUTE), eur(maxP, 3),
        ),
        color = Col.muted2, fontSize = 10.sp, modifier = Modifier.padding(top = 8.dp),
    )
}

// 12 maand-labels, kort en lang.
private val MAAND_KORT = listOf("jan", "feb", "mrt", "apr", "mei", "jun", "jul", "aug", "sep", "okt", "nov", "dec")
private val MAAND_LANG = listOf(
    "januari", "februari", "maart", "april", "mei", "juni",
    "juli", "augustus", "september", "oktober", "november", "december",
)
