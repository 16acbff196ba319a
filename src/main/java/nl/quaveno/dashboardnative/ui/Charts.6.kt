package nl.quaveno.dashboardnative.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min
import nl.quaveno.dashboardnative.AiLedgerDay
import nl.quaveno.dashboardnative.FinancienDag

/**
 * Maps a value to a y pixel: `baseline` lands at the top and one `scale` spans the full height.
 * With baseline 10 and scale 20, the value 0 sits at half the height.
 */
private fun DrawScope.yOf(baseline: Float, scale: Float, value: Float) =
    (baseline - value) / scale * size.height

internal fun DrawScope.drawAiLedgerBars(
    pts: List<AiLedgerDay>,
    baseline: Float,
    scale: Float,
    sel: MutableState<Int?>,
) {
    val n = pts.size
    // Each day gets a slot holding two bars and a 6dp gap; bars never go below 2px wide. For
    // example, a 40px slot at density 1 gives bars of (40 − 6) / 2 = 17px.
    val slot = size.width / n
    val zeroY = yOf(baseline, scale, 0f)
    val inner = 6.dp.toPx()
    val barW = ((slot - inner) / 2f).coerceAtLeast(2f)
    pts.forEachIndexed { i, p ->
        val x0 = i * slot
        // Selected band behind the pair, so the chosen day reads at a glance.
        if (sel.value == i) {
            drawRect(Col.text.copy(alpha = 0.08f), topLeft = Offset(x0, 0f), size = Size(slot, size.height))
        }
        // Expected (blue), behind/left.
        p.expected?.let { exp ->
            val top = yOf(baseline, scale, exp)
            drawRect(
                Col.blue.copy(alpha = if (sel.value == i) 1f else 0.8f),
                topLeft = Offset(x0 + 2f, min(top, zeroY)),
                size = Size(barW, abs(top - zeroY).coerceAtLeast(1f)),
            )
        }
        // Actual (green/red), in front, offset right so the pair reads separately.
        val aTop = yOf(baseline, scale, p.actual)
        val col = if (p.actual >= 0f) Col.green else Col.red
        drawRect(
            col.copy(alpha = if (sel.value == i) 1f else 0.85f),
            topLeft = Offset(x0 + 4f + barW, min(aTop, zeroY)),
            size = Size(barW, abs(aTop - zeroY).coerceAtLeast(1f)),
        )
    }
    // Zero line.
    drawLine(Col.line2, Offset(0f, zeroY), Offset(size.width, zeroY), strokeWidth = 1.dp.toPx())
}

private val MAAND_KORT = listOf("jan", "feb", "mrt", "apr", "mei", "jun", "jul", "aug", "sep", "okt", "nov", "dec")
private val MAAND_LANG = listOf("januari", "februari", "maart", "april", "mei", "juni", "juli", "augustus", "september", "oktober", "november", "december")

/** Month number (1..12) embedded as the middle group of a `yyyy-MM` or `yyyy-MM-dd` key. */
private fun maandNr(k: String): Int? = if (k.length >= 7) k.substring(5, 7).toIntOrNull()?.takeIf { it in 1..12 } else null

/** Euro formatting with a typographic minus sign (U+2212) for negative values. */
fun eurSigned(v: Float): String = if (v < 0f) "\u2212" + eur(-v)
else eur(v)

/**
 * Groups the raw per-day series into day, month or year buckets (summing euros). `current`
 * marks, in the month and year views, a partial first period or the latest period.
 */
fun aggregeerKosten(dagen: List<FinancienDag>, periode: KostenPeriode): List<KostenBucket> {
    if (dagen.isEmpty()) return emptyList()
    // Keys shorter than `yyyy-MM-dd` are dropped. Sorting the ISO strings as text gives
    // chronological order, so `vandaag` is the earliest date.
    val gesorteerd = dagen.filter { it.date.length >= 10 }.sortedBy { it.date }
    if (gesorteerd.isEmpty()) return emptyList()
    val vandaag = gesorteerd.first().date

    val volgorde = mutableListOf<String>()
    val importMap = HashMap<String, Float>()
    val exportMap = HashMap<String, Float>()
    for (d in gesorteerd) {
        val k = when (periode) {
            KostenPeriode.DAG -> d.date.substring(0, 10)
            KostenPeriode.MAAND -> d.date.substring(0, 7)
            KostenPeriode.JAAR -> d.date.substring(0, 4)
        }
        // The key order follows first appearance, which is sorted order because the input is
        // already sorted.
        if (k !in importMap) volgorde += k
        importMap[k] = (importMap[k] ?: 0f) + d.importEur
        exportMap[k] = (exportMap[k] ?: 0f) + d.exportEur
    }
    val laatste = volgorde.last()
    return volgorde.map { k ->
        val jaar = k.substring(0, 4)
        // This is null for year keys, which are too short to hold a month.
        val mNr = maandNr(k)
        // The first month or year is partial when the data does not start on its first day.
        val lopend = when (periode) {
            KostenPeriode.DAG -> false
            // A month counts as partial only if it is the first month and the data starts after
            // its day 01. A year counts as partial if the data starts after 01-01.
            KostenPeriode.MAAND -> k == vandaag.substring(0, 7) && vandaag.substring(8, 10) != "01"
            KostenPeriode.JAAR -> k == vandaag.substring(0, 4) && vandaag.substring(5, 10) != "01-01"
        }
        // In the month and year views, the latest bucket is always marked current.
        val loopcursor = periode != KostenPeriode.DAG && k == laatste
        when (periode) {
            KostenPeriode.DAG -> {
                val dagNr = run {
                    // iso day part: "yyyy-MM-dd" → "dd"
                    k.substring(8, 10).toIntOrNull()
                }
                // Parsing drops the leading zero, so "05" becomes "5". If parsing fails, the raw
                // two characters are kept.
                val l = dagNr?.toString() ?: k.substring(8, 10)
                val s = mNr?.let { MAAND_KORT[it - 1] } ?: ""
                val f = mNr?.let { MAAND_LANG[it - 1] } ?: ""
                KostenBucket(k, l, s, "$l $f $jaar", importMap[k] ?: 0f, exportMap[k] ?: 0f, lopend)
            }
            KostenPeriode.MAAND -> {
                val s = mNr?.let { MAAND_KORT[it - 1] } ?: k
                val l = mNr?.let { MAAND_LANG[it - 1] } ?: k
                KostenBucket(k, s, jaar, "$l $jaar", importMap[k] ?: 0f, exportMap[k] ?: 0f, lopend || loopcursor)
            }
            KostenPeriode.JAAR -> KostenBucket(k, jaar, "", "jaar $jaar", importMap[k] ?: 0f, exportMap[k] ?: 0f, lopend || loopcursor)
        }
    }
}

/**
 * What the chart draws: the buckets per period or, with `cum`, a running total. Capped at a
 * readable number of bars (last 14 days / 13 months); a year view keeps every year.
 */
fun kostenBuckets(dagen: List<FinancienDag>, periode: KostenPeriode, cum: Boolean): List<KostenBucket> {
    val alle = aggregeerKosten(dagen, periode)
    if (alle.isEmpty()) return alle
    if (cum) {
        // The running total is scoped to the latest month (day view) or the latest year
        // (month view), so the curve starts at zero; the year view sums all years.
        val cursor = alle.last().key
        val scope = when (periode) {
            KostenPeriode.DAG -> cursor.substring(0, 7)
            KostenPeriode.MAAND -> cursor.substring(0, 4)
            KostenPeriode.JAAR -> null
        }
        // The filter runs on key prefixes: in the day view only days of the last month remain, and
        // in the month view only months of the last year. The totals then accumulate from zero.
        val gecum = if (scope != null) alle.filter { it.key.startsWith(scope) } else alle
        var i = 0f
        var e = 0f
        return gecum.map {
            i += it.importEur; e += it.exportEur
            it.copy(importEur = i, exportEur = e)
        }
    }
    return when (periode) {
        // Cumulative results return before this point and so are never capped.
        KostenPeriode.DAG -> alle.takeLast(14)
        KostenPeriode.MAAND -> alle.takeLast(13)
        KostenPeriode.JAAR -> alle
    }
}

/** The line under the segments: what the bars show. */
fun kostenCaption(periode: KostenPeriode, cum: Boolean): String = when {
    !cum && periode == KostenPeriode.DAG -> "Laatste 14 dagen, per dag"
    !cum && periode == KostenPeriode.MAAND -> "Laatste 13 maanden, per maand"
    !cum -> "Per kalenderjaar"
    periode == KostenPeriode.DAG -> "Deze maand, dag voor dag opgeteld"
    periode == KostenPeriode.MAAND -> "Dit jaar, maand voor maand opgeteld"
    else -> "Alle jaren, opgeteld"
}
