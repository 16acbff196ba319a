package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlin.math.roundToInt
import nl.quaveno.dashboardnative.AiSlot

@Composable
fun AiPlanChart(plan: List<AiSlot>, style: AiChartStyle = AiChartStyle.BARS, zoom: Int = 50) {
  // Return early on an empty plan, because maxOf and minOf below throw on an empty list.
  if (plan.isEmpty()) {
    Box(modifier = Modifier.fillMaxWidth().height(70.dp), contentAlignment = Alignment.Center) {
      Text("Nog geen plan — zet de AI-modus aan.", color = Col.muted2, fontSize = 13.sp)
    }
    return
  }
  var now = System.currentTimeMillis()
  // Finds the highest index whose slot start is at or before now. If every slot is in the future,
  // the -1 is clamped to 0.
  var nowIdx = (plan.indices.reversed().firstOrNull { plan[it].t <= now } ?: -1).coerceIn(0, plan.size - 1)
  // Keyed on plan.size, so the selection resets whenever the plan's length changes.
  var selected = remember(plan.size) { mutableStateOf<Int?>(null) }
  var maxP = plan.maxOf { it.price }
  var minP = plan.minOf { it.price }
  // The floor avoids dividing by zero when all prices are equal. Every bar then gets the minimum
  // height of 0.1.
  var range = (maxP - minP).coerceAtLeast(0.001f)
  // With nothing selected the header follows the current slot. The clamp keeps the index inside
  // the plan.
  var displayIdx = (selectedIndex(selected) ?: nowIdx).coerceIn(0, plan.size - 1)
  var displaySlot = plan[displayIdx]
  var actKey = actOf(nowIdx, plan, displayIdx)
  var cal = Calendar.getInstance().apply { timeInMillis = displaySlot.t }
  var actNlDisp = when (actKey) {
    "charge" -> "laden"
    "discharge" -> "ontladen"
    else -> "idle"
  }
  var actColDisp = when (actKey) {
    "charge" -> Col.green
    "discharge" -> Col.red
    else -> Col.muted2
  }
  // True only when no slot is selected, so the label reads "Nu" instead of a clock time.
  var atNow = selectedIndex(selected) == null
  Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    // Tijdlabel: "Nu" of het tijdstip van het geselecteerde slot
    Text(
      if (atNow) "Nu →" else "%02d:%02d →".format(cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE)),
      color = Col.muted2, fontSize = 11.sp, modifier = Modifier.padding(end = 6.dp),
    )
    // Hoofdstatus: actie + optioneel vermogen
    Text(actNlDisp, color = actColDisp, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    // Power appears only for charge or discharge slots with positive power.
    if (actKey != "idle" && displaySlot.powerW > 0) Text(" · ${displaySlot.powerW} W", color = Col.muted, fontSize = 12.sp)
    Spacer(Modifier.weight(1f))
    // Prijs + SoC van het getoonde slot
    Text("${eur(displaySlot.price, 3)}/kWh", color = Col.amber, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 8.dp))
    Text("SoC ${displaySlot.soc.roundToInt()}%", color = Col.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }
  // Kolombreedte: bij staven 17 dp × zoom %, anders 10 dp
  val barWidth: Dp = if (style == AiChartStyle.BARS) (17.dp * zoom / 100f) else 10.dp
  val chartH = 84.dp
  // Bars, canvases and hour labels all share this width, so each label lines up under its column.
  val totalW: Dp = barWidth * plan.size

  // Auto-scroll: zet "nu" bijna links
  val chartScroll = rememberScrollState()
  val density = androidx.compose.ui.platform.LocalDensity.current
  // Keyed on plan.size, so it scrolls once per plan length and leaves the user's manual scrolling
  // alone. With nowIdx 20 it scrolls 15 columns, keeping five past slots visible.
  androidx.compose.runtime.LaunchedEffect(plan.size) {
    val nowPx = with(density) { barWidth.toPx() }
    chartScroll.scrollTo(((nowIdx - 5).coerceAtLeast(0) * nowPx).toInt())
  }

  Column(modifier = Modifier.fillMaxWidth().horizontalScroll(chartScroll)) {
    Box(modifier = Modifier.width(totalW).height(chartH), contentAlignment = Alignment.TopStart) {
      if (style == AiChartStyle.BARS) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
          plan.forEachIndexed { i, s ->
            val past = i < nowIdx
            val atNow = i == nowIdx
            val sel = selectedIndex(selected) == i
            // Maps price to 10%–92% of chart height. With prices 0.20–0.40, a 0.30 price gives 0.5
            // × 0.82 + 0.1 = 0.51.
            val h = (((s.price - minP) / range) * 0.82f + 0.1f).coerceIn(0f, 1f)
            val base = when (actOf(nowIdx, plan, i)) {
              "charge" -> Col.green
              "discharge" -> Col.red
              else -> Col.muted2
            }
            val col = if (sel) Col.text else base
            // Selected and current slots are fully opaque. Past slots are dimmed to 0.3 and future
            // ones are shown at 0.8.
            val alpha = if (sel || atNow) 1f else if (past) 0.3f else 0.8f
            val barInteraction = remember { MutableInteractionSource() }
            Box(
              modifier = Modifier
                .width(barWidth).fillMaxHeight()
                .clickable(interactionSource = barInteraction, indication = null) { selectSlot(i, selected) },
              contentAlignment = Alignment.BottomCenter,
            ) {
              Box(
                modifier = Modifier
                  .fillMaxWidth().padding(horizontal = 0.4.dp)
                  .fillMaxHeight(h).clip(RoundedCornerShape(topStart = 1.dp, topEnd = 1.dp))
                  .background(col.copy(alpha = alpha)),
              )
            }
          }
        }
      } else {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
          plan.forEachIndexed { i, _ ->
            val timelineInteraction = remember { MutableInteractionSource() }
            Box(
              modifier = Modifier
                .width(barWidth).fillMaxHeight()
                .clickable(interactionSource = timelineInteraction, indication = null) { selectSlotFromTimeline(i, selected) },
            )
          }
        }
        // This Canvas has no click handling, so taps reach the invisible column boxes in the Row
        // underneath.
        Canvas(modifier = Modifier.width(totalW).height(chartH)) {
          drawPlanBars(plan, nowIdx, minP, range, selected, this)
        }
      }
      // SoC-lijn als overlay over de grafiek
      Canvas(modifier = Modifier.width(totalW).height(chartH)) {
        drawSocLine(plan, nowIdx, Col.blue, this)
      }
    }
    // Uurlabels
    Row(
      modifier = Modifier.width(totalW).padding(top = 3.dp),
      verticalAlignment = Alignment.Top,
    ) {
      plan.forEachIndexed { i, slot ->
        val atNow = i == nowIdx
        val cal2 = java.util.Calendar.getInstance().apply { timeInMillis = slot.t }
        val hour = cal2.get(java.util.Calendar.HOUR_OF_DAY)
        val dagboundar = hour == 0 && cal2.get(java.util.Calendar.MINUTE) == 0
        val lbl = when {
          // "nu" takes precedence over a date or hour label.
          atNow -> "nu"
          // Calendar.MONTH is zero-based, hence the +1.
          dagboundar -> "${cal2.get(java.util.Calendar.DAY_OF_MONTH)}/${cal2.get(java.util.Calendar.MONTH) + 1}"
          // Only whole hours divisible by three get a label. Other slots keep an empty,
          // fixed-width cell to preserve alignment.
          cal2.get(java.util.Calendar.MINUTE) == 0 && hour % 3 == 0 -> "$hour"
          else -> ""
        }
        Text(
          lbl,
          modifier = Modifier.width(barWidth),
          color = if (atNow) Col.purple else Col.muted2,
          fontSize = 8.sp,
          fontWeight = if (atNow) FontWeight.Bold else FontWeight.Normal,
          textAlign = TextAlign.Center,
          maxLines = 1,
        )
      }
    }
  }
  // Legenda
  Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
    LegendDot(color = Col.green, label = "laden")
    LegendDot(color = Col.red, label = "ontladen")
    LegendDot(color = Col.blue, label = "SoC-verloop")
  }
}
