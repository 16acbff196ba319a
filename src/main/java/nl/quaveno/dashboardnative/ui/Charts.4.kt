package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.quaveno.dashboardnative.AiSlot

private fun selectedIndex(state: MutableState<Int?>): Int? = state.value
// Action of slot [i1]: the planned action from [i] on; before that, inferred from the SoC change to the next slot.
private fun actOf(i: Int, list: List<AiSlot>, i1: Int): String =
    if (i1 >= i) list[i1].action
    else (list.getOrNull(i1 + 1) ?: return "idle").soc.let { n -> list[i1].soc.let { c -> n - c } }.let { d -> when { d > 0.5f -> "charge"; d < -0.5f -> "discharge"; else -> "idle" } }

/** Tap/click a slot to (un)select it. Clicking the selected slot clears selection. */
private fun toggleSlotFirst(i: Int, state: MutableState<Int?>) {
    val current = selectedIndex(state)
    setSelectedIndex(state, if (current == i) null else i)
}

private fun toggleSlotSecond(i: Int, state: MutableState<Int?>) {
    val current = selectedIndex(state)
    setSelectedIndex(state, if (current == i) null else i)
}

/**
 * Price line, each segment coloured by the slot's action; slots before [selected] are faded. */
private fun drawPriceChart(
    list: List<AiSlot>,
    selected: Int,
    minPrice: Float,
    priceRange: Float,
    state: MutableState<Int?>,
    canvas: DrawScope,
) {
    // Each slot gets an equal column and its point sits at the column centre. With a width of 240
    // and 24 slots, step is 10 and slot 0 sits at x = 5.
    val step = canvas.size.width / list.size
    // Draws size - 1 segments, each coloured by the action of the slot it starts from.
    for (i in 0 until list.size - 1) {
        val start = pricePoint(list, minPrice, priceRange, step, canvas, i)
        val end = pricePoint(list, minPrice, priceRange, step, canvas, i + 1)
        // Slots before [selected] take an action inferred from the SoC change to the next slot,
        // where a change of more than 0.5 counts as charge or discharge.
        val action = actOf(selected, list, i)
        val base = when (action) { "charge" -> Col.green; "discharge" -> Col.red; else -> Col.muted2 }
        val alpha = if (i < selected) 0.3f else 0.85f
        canvas.drawLine(base.copy(alpha = alpha), start, end, strokeWidth = with(canvas) { 2.5.dp.toPx() })
    }
    // Markers for the current slot and the selected slot, above the lines
    listOfNotNull(selected, selectedIndex(state)).distinct().forEach { idx ->
        canvas.drawCircle(
            if (selectedIndex(state) == idx) Col.text else Color(0xFFFBBF24),
            radius = with(canvas) { 2.6.dp.toPx() },
            center = pricePoint(list, minPrice, priceRange, step, canvas, idx),
        )
    }
}

private fun pricePoint(
    list: List<AiSlot>,
    minPrice: Float,
    priceRange: Float,
    step: Float,
    scope: DrawScope,
    i: Int,
): Offset {
    // Maps the price into the band 0.1 to 0.92 of the height, so the line never touches the edges.
    // With minPrice 10 and priceRange 20, a price of 20 gives 0.51 and sits at 49% of the height
    // from the top.
    val normalized = ((list[i].price - minPrice) / priceRange) * 0.82f + 0.1f
    return Offset((i + 0.5f) * step, scope.size.height * (1f - normalized.coerceIn(0f, 1f)))
}

/** SoC line with slots before [selected] faded and a dashed vertical marker at [selected]. */
private fun drawSocChart(
    list: List<AiSlot>,
    selected: Int,
    color: Color,
    canvas: DrawScope,
) {
    val step = canvas.size.width / list.size
    for (i in 0 until list.size - 1) {
        canvas.drawLine(
            color.copy(alpha = if (i < selected) 0.35f else 1f),
            socPoint(step, canvas, list, i),
            socPoint(step, canvas, list, i + 1),
            strokeWidth = with(canvas) { 2.dp.toPx() },
        )
    }
    // SoC data points
    for (i in list.indices) {
        canvas.drawCircle(
            color.copy(alpha = if (i < selected) 0.35f else 1f),
            radius = with(canvas) { 2.4.dp.toPx() },
            center = socPoint(step, canvas, list, i),
        )
    }
    // Dashed vertical line at the current slot.
    val nowX = (selected + 0.5f) * step
    // The dash is 4dp drawn and 3dp gap.
    canvas.drawLine(
        Color(0xFFC084FC),
        Offset(nowX, 0f),
        Offset(nowX, canvas.size.height),
        strokeWidth = with(canvas) { 1.5.dp.toPx() },
        pathEffect = PathEffect.dashPathEffect(with(canvas) { floatArrayOf(4.dp.toPx(), 3.dp.toPx()) }),
    )
}

/**
 * SoC is a percentage: 50 lands at mid-height, and 0 or 100 are clamped to 4% from the bottom or
 * top edge.
 */
private fun socPoint(step: Float, scope: DrawScope, list: List<AiSlot>, i: Int): Offset =
    Offset((i + 0.5f) * step, scope.size.height * (1f - list[i].soc / 100f).coerceIn(0.04f, 0.96f))

@Composable
fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(color))
        Text(label, modifier = Modifier.padding(start = 4.dp), color = Col.muted2, fontSize = 10.sp)
    }
}
