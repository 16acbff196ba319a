package nl.quaveno.dashboardnative.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.min

/**
 * Centre of slot i. For example, slotW=50 and i=2 give 125.
 */
private fun xOf(slotW: Float, i: Int) = slotW * i + slotW / 2f

/**
 * Maps a value to a y pixel, with top as the value at y 0 and span as the value range over the
 * full height. For example, top=10, span=20 and height=200 put 0 at 100 and -10 at 200. span must
 * be non-zero.
 */
private fun yOf(top: Float, span: Float, scope: DrawScope, v: Float) = (top - v) / span * scope.size.height

internal fun DrawScope.energieKostenDraw(
    buckets: List<KostenBucket>,
    top: Float,
    span: Float,
    modernStyle: Boolean,
    selected: MutableState<Int?>,
) {
    val n = buckets.size
    val slotW = size.width / n
    val zeroY = top / span * size.height

    // Achtergrond van de geselecteerde kolom
    selected.value?.let { s ->
        drawRect(Col.text.copy(alpha = .08f), Offset(s * slotW, 0f), Size(slotW, size.height))
    }

    if (!modernStyle) {
        val gap = 8.dp.toPx()
        buckets.forEachIndexed { i, b ->
            val bw = (slotW - gap).coerceAtMost(44.dp.toPx()).coerceAtLeast(3f)
            val x = slotW * i + (slotW - bw) / 2f
            // Partial buckets are drawn at half opacity.
            val a = if (b.partial) .5f else 1f
            // Import-balk (onder)
            val yImp = yOf(top, span, this, b.importEur)
            // min and abs let a bar grow up or down from the zero line. The 1px minimum keeps
            // zero-value buckets visible.
            drawRect(Col.amber.copy(alpha = .3f * a), Offset(x, min(yImp, zeroY)), Size(bw, (abs(yImp - zeroY)).coerceAtLeast(1f)))
            // Saldo-balk (erop); negatief = groen
            val yBal = yOf(top, span, this, b.nettoEur)
            val saldoCol = if (b.nettoEur >= 0f) Col.red else Col.green
            drawRect(saldoCol.copy(alpha = a * (if (selected.value == null || i != selected.value) .85f else 1f)),
                Offset(x, min(yBal, zeroY)), Size(bw, (abs(yBal - zeroY)).coerceAtLeast(1f)))
        }
    } else {
        // Lijnstukken tussen opeenvolgende buckets: import gestippeld, saldo doorgetrokken
        for (i in 1 until n) {
            val p = i - 1
            drawLine(Col.amber.copy(alpha = .6f),
                Offset(xOf(slotW, p), yOf(top, span, this, buckets[p].importEur)),
                Offset(xOf(slotW, i), yOf(top, span, this, buckets[i].importEur)),
                1.5.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())))
            drawLine(Col.red,
                Offset(xOf(slotW, p), yOf(top, span, this, buckets[p].nettoEur)),
                Offset(xOf(slotW, i), yOf(top, span, this, buckets[i].nettoEur)),
                2.dp.toPx())
        }
        buckets.forEachIndexed { i, b ->
            val yc = yOf(top, span, this, b.nettoEur)
            drawCircle(if (selected.value == i) Col.text else Col.red, if (selected.value == i) 4.dp.toPx() else 2.dp.toPx(), Offset(xOf(slotW, i), yc))
        }
    }
    // Drawn last so the zero line stays visible on top of the bars.
    drawLine(Col.line2, Offset(0f, zeroY), Offset(size.width, zeroY), 1.dp.toPx())
}
