package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

// Energy-cost chart: draws the selectable bar or line chart of buckets, the detail line for the
// selected bucket, and the scrollable labels.
@Composable
fun EnergieKostenChart(buckets: List<KostenBucket>, lineMode: Boolean) {
    if (buckets.isEmpty()) {
        Text("Nog geen historie.", color = Col.muted2, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
        return
    }
    /** Geselecteerde bucket-index (tik voor details); reset bij wissel van weergave of aantal buckets. */
    val sel = remember(buckets.size, lineMode) { mutableStateOf<Int?>(null) }
    val selected = sel.value
    // Bounds check so a stale index never reads past the list.
    if (selected != null && selected < buckets.size) {
        val b = buckets[selected]
        Column(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(b.titel + if (b.partial) " (onvolledig)" else "", color = Col.text, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
                Text(eurSigned(b.nettoEur), color = if (b.nettoEur > 0f) Col.red else Col.green,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Text("inkoop ${eur(b.importEur)} · teruglevering ${eur(b.exportEur)}",
                color = Col.muted2, fontSize = 10.sp)
        }
    } else {
        Text(if (lineMode) "Tik een punt voor de details" else "Tik een balk voor de details",
            color = Col.muted2, fontSize = 10.sp, modifier = Modifier.padding(bottom = 6.dp))
    }
    // The 0.01 floor keeps the top of the scale, and therefore span, above zero even when every
    // amount is zero or negative.
    val maxPos = max(
        buckets.fold(0.01f) { acc, b -> max(acc, max(b.importEur, b.nettoEur)) }, 0.01f)
    val minNeg = min(
        buckets.fold(0f) { acc, b -> min(acc, min(b.nettoEur, 0f)) }, 0f)
    // Span covers the positive and negative range, e.g. maxPos 3 and minNeg -1 give 4.
    val span = (maxPos - min(minNeg, 0f)).coerceAtLeast(0.01f)
    val n = buckets.size
    // Vaste balk-/puntbreedte: bij veel buckets wordt de grafiek horizontaal
    // schuifbaar i.p.v. dat alle balken tot een microscopische hoop ineenkrimpen.
    val barW = when {
        n <= 2 -> 96.dp
        n <= 4 -> 64.dp
        n <= 6 -> 48.dp
        n <= 10 -> 34.dp
        n <= 16 -> 26.dp
        else -> 22.dp
    }
    val scroll = rememberScrollState()
    // Scroll naar rechts bij opbouw / verversing / instellingwissel.
    LaunchedEffect(n, lineMode, scroll.maxValue) { scroll.scrollTo(scroll.maxValue) }
    Row(Modifier.fillMaxWidth().horizontalScroll(scroll), verticalAlignment = Alignment.Top) {
    Column {
        // Keyed on n and lineMode so the tap handler restarts with the current bucket count.
        Canvas(modifier = Modifier.width(barW * n).height(104.dp).pointerInput(n, lineMode) {
            detectTapGestures { o ->
                val idx = (o.x / (size.width / n)).toInt().coerceIn(0, n - 1)
                sel.value = if (sel.value == idx) null else idx  // zelfde punt opnieuw = ontselecteren
            }
        }) {
            drawBars(buckets, maxPos, span, lineMode, sel, this)
        }
        Row(Modifier.width(barW * n).padding(top = 3.dp)) {
            buckets.forEachIndexed { i, b ->
                val showSub = b.asSub.isNotEmpty() && (i == 0 || buckets[i - 1].asSub != b.asSub)
                val isSel = sel.value == i
                Column(
                    Modifier.width(barW),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(b.asLabel, color = if (isSel) Col.text else Col.muted2, fontSize = 9.sp,
                        fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center, softWrap = false, maxLines = 1)
                    // An empty text keeps every label column the same height.
                    Text(if (showSub) b.asSub else "", color = Col.muted2, fontSize = 7.sp,
                        textAlign = TextAlign.Center, softWrap = false, maxLines = 1)
                }
            }
        }
    }
    }
}
