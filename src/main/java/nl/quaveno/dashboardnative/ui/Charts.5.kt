package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import nl.quaveno.dashboardnative.AiLedgerDay

// The AI ledger chart: a row of day details for the selected day, or a hint,
// followed by a scrollable bar plot where a tap selects a day. The bars are
// drawn by drawBars, which is declared elsewhere in this file.
@Composable
fun AiLedgerChart(days: List<AiLedgerDay>) {
    if (days.isEmpty()) {
        Text("Nog geen historie.", fontSize = 12.sp, color = Col.muted2,
            modifier = Modifier.padding(vertical = 6.dp))
        return
    }
    // Only the last 14 days are charted.
    val recent = days.takeLast(14)
    // Tik op een staaf toont die dag; opnieuw tikken wist. Standaard toont een
    // tikbaar hint.
    val selected = remember(recent.size) { mutableStateOf<Int?>(null) }
    // An index left over from a longer list is treated as no selection.
    val sel = selected.value?.takeIf { it < recent.size }
    if (sel != null) {
        val d = recent[sel]
        // If the date does not parse, including a null result, the raw string is shown.
        val dateLabel = try {
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d.date)
            SimpleDateFormat("EEEE d MMMM", Locale("nl")).format(parsed!!)
        } catch (e: Exception) { d.date }
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(dateLabel, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Col.text, modifier = Modifier.weight(1f))
            Text("verwacht " + (d.expected?.let { eur(it) } ?: "—"), fontSize = 12.sp,
                fontWeight = FontWeight.Bold, color = Col.blue, modifier = Modifier.padding(end = 10.dp))
            Text("echt " + eur(d.actual), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                color = if (d.actual >= 0f) Col.green else Col.red)
        }
    } else {
        Text("Tik een dag voor de details", fontSize = 10.sp, color = Col.muted2,
            modifier = Modifier.padding(bottom = 6.dp))
    }
    // A zero is always added so the value range spans the baseline, and null expected values are
    // dropped. For example, expected 3 and actual -2 give a min of -2, a max of 3 and a range of
    // 5.
    val all = recent.flatMap { listOfNotNull(it.expected, it.actual).toList() } + 0f
    val minv = all.min(); val maxValue = all.max()
    // With all values at zero the range would be 0, so it is floored to keep scaling divisions
    // finite.
    val range = (maxValue - minv).coerceAtLeast(0.01f)
    val barWidth = 26.dp
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top) {
        Canvas(
            Modifier
                .width(barWidth * recent.size).height(92.dp)
                .pointerInput(recent.size) {
                    detectTapGestures { pos ->
                        val i = (pos.x / (size.width / recent.size)).toInt()
                            .coerceIn(0, recent.size - 1)
                        selected.value = if (selected.value == i) null else i
                    }
                }
        ) {
            drawBars(recent, maxValue, range, selected, this)
        }
    }
}
