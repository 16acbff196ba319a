/*
 * Compose charts for an energy dashboard: price line charts with tap selection, a battery plan
 * chart, a daily expected-versus-actual ledger chart, and an energy-cost pipeline that groups
 * per-day data into buckets and plots them. Each chart composable keeps a remembered selected
 * index. Tap targets write that index, either through equal-width clickable boxes or through
 * detectTapGestures dividing the x position by the slot width. Canvas helpers then read it to
 * highlight the chosen point or column. Draw helpers place item i at the centre of slot i, so
 * drawing lines up with the tap targets. Values map to y through a minimum or top and a span that
 * the caller computes. Cost data flows from aggregeerKosten through kostenBuckets into
 * EnergieKostenChart, and kostenCaption describes the same periode and cum choice.
 */
package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import nl.quaveno.dashboardnative.AiLedgerDay
import nl.quaveno.dashboardnative.AiSlot
import nl.quaveno.dashboardnative.FinancienDag

/**
 * Scrollable price chart with one fixed 10 dp column per point, a header for the focused point,
 * time labels under the columns and a cheapest/most-expensive summary line.
 */
@Composable
fun PriceChart(series: List<Triple<Long, Float, String>>) {
    // Every later step indexes into series, so an empty list must return here with the loading
    // placeholder.
    if (series.isEmpty()) {
        Box(Modifier.fillMaxWidth().height(70.dp), contentAlignment = Alignment.Center) {
            Text("Prijzen laden…", color = Col.muted2, fontSize = 13.sp)
        }
        return
    }
    val nowMs = System.currentTimeMillis()
    // Takes the last point whose timestamp is not after now; indexOfLast gives -1 when every point
    // lies in the future, which the coercion turns into 0. For example, with points at 10:00,
    // 10:15 and 10:30, a time of 10:20 gives index 1.
    val nowIdx = series.indexOfLast { it.first <= nowMs }.coerceIn(0, series.size - 1)
    // Keyed on the list size, so a series of a different length drops the selection, while a
    // refreshed series of the same length keeps the selected index.
    var selected by remember(series.size) { mutableStateOf<Int?>(null) }
    val maxP = series.maxOf { it.second }
    val minP = series.minOf { it.second }
    // The floor keeps later divisions finite when every price is equal.
    val span = (maxP - minP).coerceAtLeast(0.001f)
    // Ties resolve to the earliest point, because indexOfFirst stops at the first exact match with
    // the min or max.
    val cheapIdx = series.indexOfFirst { it.second == minP }
    val peakIdx = series.indexOfFirst { it.second == maxP }

    // Header toont ALTIJD het geselecteerde punt (of het huidige blok als
    // niets geselecteerd is).
    val focusIdx = (selected ?: nowIdx).coerceIn(0, series.size - 1)
    // Destructures the (timestamp, price, group) triple of the focused point; the group picks the
    // header price colour through groupColor.
    val (focusMs, focusPrice, focusGroup) = series[focusIdx]
    val focusC = Calendar.getInstance().apply { timeInMillis = focusMs }
    Row(
        Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Calendar.getInstance uses the device's default time zone, so the HH:mm shown follows
        // local time.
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
            // No indication is passed, so tapping the clear label shows no ripple; clearing the
            // selection returns the header to the current point.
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
    // The strip is as wide as all columns together, for example 96 points give 960 dp, which is
    // why the Column below scrolls horizontally.
    val totalW = barW * series.size
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Scroll zodat het huidige punt (met wat marge links) in beeld staat.
    LaunchedEffect(series.size) {
        val barPx = with(density) { barW.toPx() }
        // Scrolls so that four columns stay left of the current one. For example, nowIdx 20
        // scrolls to 16 × 10 dp in pixels. Because the effect is keyed on series.size, it reruns
        // only when the length changes, not on every recomposition.
        scroll.scrollTo((maxOf(nowIdx - 4, 0) * barPx).toInt())
    }

    Column(Modifier.fillMaxWidth().horizontalScroll(scroll)) {
        // The Row of clickable columns sits under the Canvas in this Box. The Canvas has no
        // pointer handling, so taps reach the column boxes.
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
            // Gets the raw minimum and unpadded span, so the cheapest point sits at 10% of the
            // height. Here a selection changes only the header; no marker is drawn for it.
            Canvas(Modifier.width(totalW).height(chartH)) { drawChart(series, nowIdx, minP, span, { selected = it }, this) }
        }
        Row(Modifier.width(totalW), verticalAlignment = Alignment.Top) {
            series.forEachIndexed { i, (epoch, _, _) ->
                val isNow = i == nowIdx
                val cal = Calendar.getInstance().apply { timeInMillis = epoch }
                val h = cal.get(Calendar.HOUR_OF_DAY)
                val mi = cal.get(Calendar.MINUTE)
                // Labels show "nu" on the current column, day/month at midnight, and the hour on
                // every third full hour; other columns stay blank. For example 15:00 gives "15"
                // and 15:15 gives "". Calendar.MONTH is zero-based, hence the +1.
                val lab = when {
                    isNow -> "nu"
                    h == 0 && mi == 0 -> "${cal.get(Calendar.DAY_OF_MONTH)}/${cal.get(Calendar.MONTH) + 1}"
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
    // Calendars for the cheapest and most expensive points feed the HH:mm times in the summary
    // line.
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
/**
 * Indexed by month number minus one in aggregeerKosten, alongside MAAND_KORT; both must keep
 * twelve entries in calendar order.
 */
private val MAAND_LANG = listOf(
    "januari", "februari", "maart", "april", "mei", "juni",
    "juli", "augustus", "september", "oktober", "november", "december",
)

// Draws the price chart: the filled area, the price line coloured per group, the markers on the
// current and selected points and the dashed guide at the current point. Points are
// (timestamp, price, group) triples.
@Composable
fun PriceChart(
    points: List<Triple<Long, Float, String>>,
    currentIndex: Int,
    modifier: Modifier = Modifier,
) {
    // At least two points are needed to draw any segment.
    if (points.size < 2) return
    var selected by remember { mutableStateOf<Int?>(null) }
    val prices = points.map { it.second }
    // Pads the range by 4% each way so the line never touches the edges. For example, prices
    // 0.20..0.30 give lo 0.192, hi 0.312 and span 0.12. A zero or negative minimum floors lo at
    // 0.001, and priceOffset clamps lower prices to the bottom edge.
    val lo = (prices.min() * 0.96f).coerceAtLeast(0.001f)
    val hi = prices.max() * 1.04f
    val span = (hi - lo).coerceAtLeast(0.001f)
    selected?.let { sel ->
        Row(Modifier.fillMaxWidth()) {
            // Shows the raw Float text of the selected price, and the × next to it clears the
            // selection.
            Text(points[sel].second.toString(), color = Col.text)
            Text("\u00d7", color = Col.text, modifier = Modifier.clickable { selected = null })
        }
    }
    Box(modifier.fillMaxWidth().height(130.dp)) {
        Canvas(Modifier.fillMaxWidth().height(130.dp)) {
            // The selected dot is drawn after drawChart, so it sits on top of the line and the
            // current-point marker.
            drawChart(points, currentIndex, lo, span, { selected = it }, this)
            selected?.let { drawCircle(Col.text, radius = 3f.dp.toPx(), center = priceOffset(points, lo, span, it, this)) }
        }
        // one tap target per point; tapping the selected point again clears the selection
        Row(Modifier.fillMaxWidth().height(130.dp)) {
            // Equal weights give each box width/n, the same slot width that priceOffset uses, so
            // box i covers point i.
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
 * Any group other than "low" or "high", including unknown strings, falls back to amber.
 */
fun groupColor(group: String): Color = when (group) {
    "low" -> Col.green; "high" -> Col.red; else -> Col.amber
}

/**
 * Draws the price line of [points]: the filled area, the segments coloured per group (past ones
 * dimmed), the marker on [currentIndex] and a dashed guide there. Prices map from [lo] over [span];
 * selection happens in the callers' tap targets, so [onSelect] is not called here.
 */
private fun drawChart(
    points: List<Triple<Long, Float, String>>,
    currentIndex: Int,
    lo: Float,
    span: Float,
    onSelect: (Int?) -> Unit,
    scope: DrawScope,
) = with(scope) {
            // Each point sits in the middle of its own slot, matching the callers' equal-weight tap
            // boxes; a width of 300 with 3 points gives x = 50, 150, 250.
            val step = size.width / points.size
            // position of point i; the price maps to 10%..96% of the height from the bottom
            fun px(i: Int): Offset = priceOffset(points, lo, span, i, this)
            // filled area under the price line, then the line itself
            val area = Path().apply {
                // The fill starts at the bottom-left corner, runs through every point and closes
                // along the bottom-right. It therefore also covers the half slots before the first
                // point and after the last.
                moveTo(0f, size.height)
                for (i in 0 until points.size) lineTo(px(i).x, px(i).y)
                lineTo(size.width, size.height); close()
            }
            drawPath(area, color = Col.amber.copy(alpha = 0.08f))
            // Draws one segment per consecutive pair, coloured by the group of its starting point.
            // Segments starting before currentIndex are dimmed to 0.35 alpha.
            for (i in 0 until points.size - 1) {
                val past = i < currentIndex
                drawLine(
                    color = groupColor(points[i].third).copy(alpha = if (past) 0.35f else 0.95f),
                    start = px(i),
                    end = px(i + 1),
                    strokeWidth = 2.5f.dp.toPx(),
                )
            }
            // marker dot on the current point; the caller draws the selected one
            drawCircle(color = Color(0xFFFBBF24), radius = 3f.dp.toPx(), center = px(currentIndex))
            // dashed vertical line at the current point
            val sx = (currentIndex + 0.5f) * step
            // Uses the same x as px(currentIndex), so the dashed guide passes through the marker
            // dot drawn just above.
            drawLine(Color(0xFFFBBF24), Offset(sx, 0f), Offset(sx, size.height),
                strokeWidth = 1.5f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f.dp.toPx(), 3f.dp.toPx())))
}

/** Position of point i in its own slot; the price maps to 10%..96% of the height from the bottom. */
private fun priceOffset(points: List<Triple<Long, Float, String>>, lo: Float, span: Float, i: Int, scope: DrawScope): Offset {
    // Must divide by the same count as drawChart's step, or the points drift from the dashed guide
    // and the tap boxes.
    val step = scope.size.width / points.size
    // For example, with lo 0.192 and span 0.12, a price of 0.30 gives (0.108 / 0.12) × 0.86 + 0.1
    // = 0.874, so y = 0.126 of the height. The clamp keeps prices outside lo..hi inside the
    // canvas.
    val t = ((points[i].second - lo) / span * 0.86f + 0.1f).coerceIn(0f, 1f)
    return Offset((i + 0.5f) * step, scope.size.height * (1f - t))
}

/**
 * Battery plan chart: a header for the current or selected slot, scrollable columns as
 * price-height action bars or a price line, a SoC line overlay, time labels and a legend.
 */
@Composable
fun AiPlanChart(plan: List<AiSlot>, style: AiChartStyle = AiChartStyle.BARS, barWidthPercent: Int = 50) {
  if (plan.isEmpty()) {
    Box(modifier = Modifier.fillMaxWidth().height(70.dp), contentAlignment = Alignment.Center) {
      Text("Nog geen plan — zet de AI-modus aan.", color = Col.muted2, fontSize = 13.sp)
    }
    return
  }
  val now = System.currentTimeMillis()
  // Searches backwards for the last slot that started at or before now. No match yields -1, which
  // the coercion turns into 0.
  val nowIdx = (plan.indices.reversed().firstOrNull { plan[it].t <= now } ?: -1).coerceIn(0, plan.size - 1)
  // Kept as a MutableState rather than a delegate, because toggleSlot and drawPriceChart read and
  // write the state object directly.
  val selected = remember(plan.size) { mutableStateOf<Int?>(null) }
  val maxP = plan.maxOf { it.price }
  val minP = plan.minOf { it.price }
  val range = (maxP - minP).coerceAtLeast(0.001f)
  val displayIdx = (selected.value ?: nowIdx).coerceIn(0, plan.size - 1)
  val displaySlot = plan[displayIdx]
  // Earlier slots get an action inferred from the SoC change, while the current and later slots
  // use the planned action.
  val actKey = actOf(nowIdx, plan, displayIdx)
  val cal = Calendar.getInstance().apply { timeInMillis = displaySlot.t }
  // Any key other than charge or discharge is shown as idle.
  val actNlDisp = when (actKey) {
    "charge" -> "laden"
    "discharge" -> "ontladen"
    else -> "idle"
  }
  val actColDisp = when (actKey) {
    "charge" -> Col.green
    "discharge" -> Col.red
    else -> Col.muted2
  }
  val atNow = selected.value == null
  Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    // Tijdlabel: "Nu" of het tijdstip van het geselecteerde slot
    Text(
      if (atNow) "Nu →" else "%02d:%02d →".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)),
      color = Col.muted2, fontSize = 11.sp, modifier = Modifier.padding(end = 6.dp),
    )
    // Hoofdstatus: actie + optioneel vermogen
    Text(actNlDisp, color = actColDisp, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    // Power is shown only for a non-idle action with a positive wattage.
    if (actKey != "idle" && displaySlot.powerW > 0) Text(" · ${displaySlot.powerW} W", color = Col.muted, fontSize = 12.sp)
    Spacer(Modifier.weight(1f))
    // Prijs + SoC van het getoonde slot
    Text("${eur(displaySlot.price, 3)}/kWh", color = Col.amber, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 8.dp))
    Text("SoC ${displaySlot.soc.roundToInt()}%", color = Col.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
  }
  // Kolombreedte: bij staven 17 dp × barWidthPercent %, anders 10 dp
  val barWidth: Dp = if (style == AiChartStyle.BARS) (17.dp * barWidthPercent / 100f) else 10.dp
  val chartH = 84.dp
  val totalW: Dp = barWidth * plan.size

  // Auto-scroll: zet "nu" bijna links
  val chartScroll = rememberScrollState()
  val density = LocalDensity.current
  LaunchedEffect(plan.size) {
    val nowPx = with(density) { barWidth.toPx() }
    // Leaves five columns to the left of the current slot, for example nowIdx 12 scrolls to 7 ×
    // barWidth in pixels.
    chartScroll.scrollTo(((nowIdx - 5).coerceAtLeast(0) * nowPx).toInt())
  }

  Column(modifier = Modifier.fillMaxWidth().horizontalScroll(chartScroll)) {
    Box(modifier = Modifier.width(totalW).height(chartH), contentAlignment = Alignment.TopStart) {
      if (style == AiChartStyle.BARS) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
          plan.forEachIndexed { i, s ->
            val past = i < nowIdx
            val atNow = i == nowIdx
            val sel = selected.value == i
            // The cheapest slot gets 10% and the priciest 92% of the height. For example, with
            // prices 0.10..0.30, a price of 0.20 gives 0.5 × 0.82 + 0.1 = 0.51.
            val h = (((s.price - minP) / range) * 0.82f + 0.1f).coerceIn(0f, 1f)
            val base = when (actOf(nowIdx, plan, i)) {
              "charge" -> Col.green
              "discharge" -> Col.red
              else -> Col.muted2
            }
            // Selection overrides the action colour with the text colour, so a selected bar reads
            // as selected whatever its action.
            val col = if (sel) Col.text else base
            // Selected and current bars are fully opaque, past bars are at 0.3 and future bars at
            // 0.8.
            val alpha = if (sel || atNow) 1f else if (past) 0.3f else 0.8f
            val barInteraction = remember { MutableInteractionSource() }
            Box(
              modifier = Modifier
                .width(barWidth).fillMaxHeight()
                .clickable(interactionSource = barInteraction, indication = null) { toggleSlot(i, selected) },
              contentAlignment = Alignment.BottomCenter,
            ) {
              // The outer box aligns this inner bar to the bottom, so the bar grows upward by
              // fraction h. The 0.4 dp side padding leaves a hairline gap between neighbours.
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
        // In line style, these transparent columns are only tap targets; the Canvas above them
        // draws the price line.
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
          plan.forEachIndexed { i, _ ->
            val timelineInteraction = remember { MutableInteractionSource() }
            Box(
              modifier = Modifier
                .width(barWidth).fillMaxHeight()
                .clickable(interactionSource = timelineInteraction, indication = null) { toggleSlot(i, selected) },
            )
          }
        }
        // Receives the same minP and range as the bar heights, so a slot's price sits at the same
        // height in both styles.
        Canvas(modifier = Modifier.width(totalW).height(chartH)) {
          drawPriceChart(plan, nowIdx, minP, range, selected, this)
        }
      }
      // SoC-lijn als overlay over de grafiek
      Canvas(modifier = Modifier.width(totalW).height(chartH)) {
        drawSocChart(plan, nowIdx, Col.blue, this)
      }
    }
    // Uurlabels
    Row(
      modifier = Modifier.width(totalW).padding(top = 3.dp),
      verticalAlignment = Alignment.Top,
    ) {
      plan.forEachIndexed { i, slot ->
        val atNow = i == nowIdx
        val slotCal = Calendar.getInstance().apply { timeInMillis = slot.t }
        val hour = slotCal.get(Calendar.HOUR_OF_DAY)
        val midnight = hour == 0 && slotCal.get(Calendar.MINUTE) == 0
        val lbl = when {
          atNow -> "nu"
          midnight -> "${slotCal.get(Calendar.DAY_OF_MONTH)}/${slotCal.get(Calendar.MONTH) + 1}"
          slotCal.get(Calendar.MINUTE) == 0 && hour % 3 == 0 -> "$hour"
          else -> ""
        }
        // A fixed width per label keeps each label centred under its own column, so labels stay
        // aligned with bars over the whole scroll width.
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
    // The legend covers the two action colours and the SoC line; idle has no entry.
    LegendDot(color = Col.green, label = "laden")
    LegendDot(color = Col.red, label = "ontladen")
    LegendDot(color = Col.blue, label = "SoC-verloop")
  }
}

// Action of slot [idx]: the planned action from [nowIdx] on; before that, inferred from the SoC change to the next slot.
private fun actOf(nowIdx: Int, plan: List<AiSlot>, idx: Int): String { return (
    if (idx >= nowIdx) plan[idx].action
    else (plan.getOrNull(idx + 1) ?: return "idle").soc.let { n -> plan[idx].soc.let { c -> n - c } }.let { d -> when { d > 0.5f -> "charge"; d < -0.5f -> "discharge"; else -> "idle" } }
) }

/** Tap/click a slot to (un)select it. Clicking the selected slot clears selection. */
private fun toggleSlot(i: Int, selected: MutableState<Int?>) {
    // Tapping the already selected slot sets null, which returns the header to the current slot.
    selected.value = if (selected.value == i) null else i
}

/**
 * Price line, each segment coloured by the slot's action; slots before [nowIdx] are faded. */
private fun drawPriceChart(
    list: List<AiSlot>,
    nowIdx: Int,
    minPrice: Float,
    priceRange: Float,
    selected: MutableState<Int?>,
    canvas: DrawScope,
) {
    // The slot width matches the tap columns, because both are the total width divided by the slot
    // count.
    val step = canvas.size.width / list.size
    for (i in 0 until list.size - 1) {
        // Each segment runs from slot i to i+1, so n slots give n-1 segments and a single slot
        // draws none. Afterwards one dot is drawn per distinct index among the current and
        // selected slots. When they coincide, a single dot in the text colour is drawn.
        val start = pricePoint(list, minPrice, priceRange, step, canvas, i)
        val end = pricePoint(list, minPrice, priceRange, step, canvas, i + 1)
        // Slots before [nowIdx] take an action inferred from the SoC change to the next slot,
        // where a change of more than 0.5 counts as charge or discharge.
        val action = actOf(nowIdx, list, i)
        val base = when (action) { "charge" -> Col.green; "discharge" -> Col.red; else -> Col.muted2 }
        // Fades only segments starting before the current slot; the segment leaving the current
        // slot is drawn at full strength.
        val alpha = if (i < nowIdx) 0.3f else 0.85f
        canvas.drawLine(base.copy(alpha = alpha), start, end, strokeWidth = with(canvas) { 2.5.dp.toPx() })
    }
    // Markers for the current slot and the selected slot, above the lines
    listOfNotNull(nowIdx, selected.value).distinct().forEach { idx ->
        canvas.drawCircle(
            if (selected.value == idx) Col.text else Color(0xFFFBBF24),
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
    // Uses the same 0.82 scale and 0.1 offset as the bar heights in AiPlanChart, so line points
    // and bar tops agree.
    val normalized = ((list[i].price - minPrice) / priceRange) * 0.82f + 0.1f
    return Offset((i + 0.5f) * step, scope.size.height * (1f - normalized.coerceIn(0f, 1f)))
}

/** SoC line with slots before [nowIdx] faded and a dashed vertical marker at [nowIdx]. */
private fun drawSocChart(
    list: List<AiSlot>,
    nowIdx: Int,
    color: Color,
    canvas: DrawScope,
) {
    // Same slot width as drawPriceChart, so SoC points sit above the same x positions as the price
    // points.
    val step = canvas.size.width / list.size
    // Line segments between consecutive slots are faded when they start in the past.
    for (i in 0 until list.size - 1) {
        canvas.drawLine(
            color.copy(alpha = if (i < nowIdx) 0.35f else 1f),
            socPoint(step, canvas, list, i),
            socPoint(step, canvas, list, i + 1),
            strokeWidth = with(canvas) { 2.dp.toPx() },
        )
    }
    // SoC data points
    for (i in list.indices) {
        // Dots are drawn for every slot, so a one-slot plan still shows its SoC even though no
        // segment exists.
        canvas.drawCircle(
            color.copy(alpha = if (i < nowIdx) 0.35f else 1f),
            radius = with(canvas) { 2.4.dp.toPx() },
            center = socPoint(step, canvas, list, i),
        )
    }
    // Dashed vertical line at the current slot.
    val nowX = (nowIdx + 0.5f) * step
    // The dashed marker passes through the centre of the current slot in a fixed colour, and is
    // drawn last so it lies over both lines.
    canvas.drawLine(
        Color(0xFFC084FC),
        Offset(nowX, 0f),
        Offset(nowX, canvas.size.height),
        strokeWidth = with(canvas) { 1.5.dp.toPx() },
        pathEffect = PathEffect.dashPathEffect(with(canvas) { floatArrayOf(4.dp.toPx(), 3.dp.toPx()) }),
    )
}

/**
 * SoC is read as a percentage. For example, 50 maps to half the height, and 0 or 100 are clamped
 * to 96% or 4% so the dots stay fully visible.
 */
private fun socPoint(step: Float, scope: DrawScope, list: List<AiSlot>, i: Int): Offset =
    Offset((i + 0.5f) * step, scope.size.height * (1f - list[i].soc / 100f).coerceIn(0.04f, 0.96f))

/**
 * Legend entry: an 8 dp square with 2 dp rounded corners in the given colour, followed by the
 * label.
 */
@Composable
fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(color))
        Text(label, modifier = Modifier.padding(start = 4.dp), color = Col.muted2, fontSize = 10.sp)
    }
}

// The AI ledger chart: a row of day details for the selected day, or a hint,
// followed by a scrollable bar plot where a tap selects a day. The bars are
// drawn by drawAiLedgerBars.
@Composable
fun AiLedgerChart(days: List<AiLedgerDay>) {
    // Empty history shows a text line instead of a chart and returns before any state is created.
    if (days.isEmpty()) {
        Text("Nog geen historie.", fontSize = 12.sp, color = Col.muted2,
            modifier = Modifier.padding(vertical = 6.dp))
        return
    }
    // Only the last 14 entries are shown; the selection below is keyed on that count.
    val recent = days.takeLast(14)
    // Tik op een staaf toont die dag; opnieuw tikken wist. Standaard toont een
    // tikbaar hint.
    val selected = remember(recent.size) { mutableStateOf<Int?>(null) }
    // Discards a stored index that no longer fits the list, so the details row cannot read past
    // the end.
    val sel = selected.value?.takeIf { it < recent.size }
    if (sel != null) {
        val d = recent[sel]
        val dateLabel = try {
            // Parses the key as yyyy-MM-dd and rewrites it as a Dutch weekday, day and month name.
            // Any failure falls back to the raw date string.
            val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(d.date)
            SimpleDateFormat("EEEE d MMMM", Locale("nl")).format(parsed!!)
        } catch (e: Exception) { d.date }
        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(dateLabel, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Col.text, modifier = Modifier.weight(1f))
            // A missing expected value shows a dash, while actual is always present and coloured
            // by its sign.
            Text("verwacht " + (d.expected?.let { eur(it) } ?: "—"), fontSize = 12.sp,
                fontWeight = FontWeight.Bold, color = Col.blue, modifier = Modifier.padding(end = 10.dp))
            Text("echt " + eur(d.actual), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                color = if (d.actual >= 0f) Col.green else Col.red)
        }
    } else {
        Text("Tik een dag voor de details", fontSize = 10.sp, color = Col.muted2,
            modifier = Modifier.padding(bottom = 6.dp))
    }
    // Appending 0 keeps the zero line inside the range even when every value has the same sign.
    // For example, values 3 and -1 give min -1, max 3 and range 4, so zero lands at 3/4 of the
    // height.
    val all = recent.flatMap { listOfNotNull(it.expected, it.actual).toList() } + 0f
    val minv = all.min(); val maxValue = all.max()
    val range = (maxValue - minv).coerceAtLeast(0.01f)
    val barWidth = 26.dp
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top) {
        Canvas(
            Modifier
                .width(barWidth * recent.size).height(92.dp)
                .pointerInput(recent.size) {
                    // Converts the tap x into a day index by slot width. For example, 26 dp slots
                    // and a tap at 60 dp give index 2. Tapping the selected day again clears it.
                    detectTapGestures { pos ->
                        val i = (pos.x / (size.width / recent.size)).toInt()
                            .coerceIn(0, recent.size - 1)
                        selected.value = if (selected.value == i) null else i
                    }
                }
        ) {
            drawAiLedgerBars(recent, maxValue, range, selected)
        }
    }
}

/**
 * The baseline value maps to y 0 and baseline minus scale maps to the full height, so larger
 * values sit higher.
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
    val slot = size.width / n
    val zeroY = yOf(baseline, scale, 0f)
    val inner = 6.dp.toPx()
    // Two bars share each slot. At density 1, a 26 px slot minus 6 px gives 10 px bars: expected
    // at 2..12 and actual at 14..24. Each bar is at least 2 px wide.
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
            // Bars run between the value and the zero line, so negative values hang below it. A 1
            // px minimum keeps exact zeros visible.
            drawRect(
                Col.blue.copy(alpha = if (sel.value == i) 1f else 0.8f),
                topLeft = Offset(x0 + 2f, min(top, zeroY)),
                size = Size(barW, abs(top - zeroY).coerceAtLeast(1f)),
            )
        }
        // Actual (green/red), in front, offset right so the pair reads separately.
        val aTop = yOf(baseline, scale, p.actual)
        // Actual bars are green for zero or positive values and red for negative ones, which
        // matches the colour of the header's actual text.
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
    // No input and no valid dates both yield an empty list, which the chart shows as no history.
    if (dagen.isEmpty()) return emptyList()
    // Only dates of at least ten characters are kept, so the substrings below stay in range.
    // Sorting the strings orders yyyy-MM-dd keys chronologically.
    val gesorteerd = dagen.filter { it.date.length >= 10 }.sortedBy { it.date }
    if (gesorteerd.isEmpty()) return emptyList()
    // Holds the earliest date after sorting; it decides whether the first month or year is
    // partial.
    val vandaag = gesorteerd.first().date

    // The key order is recorded on first sight, which is ascending because the input is sorted.
    // The two maps sum the euros per key.
    val volgorde = mutableListOf<String>()
    val importMap = HashMap<String, Float>()
    val exportMap = HashMap<String, Float>()
    for (d in gesorteerd) {
        val k = when (periode) {
            KostenPeriode.DAG -> d.date.substring(0, 10)
            KostenPeriode.MAAND -> d.date.substring(0, 7)
            KostenPeriode.JAAR -> d.date.substring(0, 4)
        }
        // Checked before importMap gets the key, so each key is appended exactly once.
        if (k !in importMap) volgorde += k
        importMap[k] = (importMap[k] ?: 0f) + d.importEur
        exportMap[k] = (exportMap[k] ?: 0f) + d.exportEur
    }
    // The newest month or year is flagged through loopcursor below.
    val laatste = volgorde.last()
    return volgorde.map { k ->
        val jaar = k.substring(0, 4)
        val mNr = maandNr(k)
        // The first month or year is partial when the data does not start on its first day.
        val lopend = when (periode) {
            KostenPeriode.DAG -> false
            // For example, data starting on day 15 of a month makes that month partial, while data
            // starting on day 01 does not. A year is partial unless the data starts on 01-01.
            KostenPeriode.MAAND -> k == vandaag.substring(0, 7) && vandaag.substring(8, 10) != "01"
            KostenPeriode.JAAR -> k == vandaag.substring(0, 4) && vandaag.substring(5, 10) != "01-01"
        }
        // Only the month and year views flag the newest bucket; day buckets never get it.
        val loopcursor = periode != KostenPeriode.DAG && k == laatste
        when (periode) {
            KostenPeriode.DAG -> {
                // iso day part: "yyyy-MM-dd" → "dd"
                val dagNr = k.substring(8, 10).toIntOrNull()
                val l = dagNr?.toString() ?: k.substring(8, 10)
                // Without a valid month number, the short and long month names are empty.
                val s = mNr?.let { MAAND_KORT[it - 1] } ?: ""
                val f = mNr?.let { MAAND_LANG[it - 1] } ?: ""
                // For example, a key ending in -03-07 gives label "7", short name "mrt" and title
                // "7 maart" followed by the year.
                KostenBucket(k, l, s, "$l $f $jaar", importMap[k] ?: 0f, exportMap[k] ?: 0f, lopend)
            }
            KostenPeriode.MAAND -> {
                val s = mNr?.let { MAAND_KORT[it - 1] } ?: k
                val l = mNr?.let { MAAND_LANG[it - 1] } ?: k
                // A month is marked when it is the partial first month or the newest month;
                // without a valid month number, the raw key serves as both names.
                KostenBucket(k, s, jaar, "$l $jaar", importMap[k] ?: 0f, exportMap[k] ?: 0f, lopend || loopcursor)
            }
            // Year buckets use the year as label, no sub label, and a title of "jaar" with the
            // year.
            KostenPeriode.JAAR -> KostenBucket(k, jaar, "", "jaar $jaar", importMap[k] ?: 0f, exportMap[k] ?: 0f, lopend || loopcursor)
        }
    }
}

/**
 * What the chart draws: the buckets per period or, with `cum`, a running total. Capped at a
 * readable number of bars (last 14 days / 13 months); a year view keeps every year.
 */
fun kostenBuckets(dagen: List<FinancienDag>, periode: KostenPeriode, cum: Boolean): List<KostenBucket> {
    // An empty aggregation is returned as is, so callers see the same empty list.
    val alle = aggregeerKosten(dagen, periode)
    if (alle.isEmpty()) return alle
    if (cum) {
        // The running total is scoped to the latest month (day view) or the latest year
        // (month view), so the curve starts at zero; the year view sums all years.
        val cursor = alle.last().key
        // The scope is the newest key's yyyy-MM prefix in the day view and its yyyy prefix in the
        // month view. In the year view it is null, so every bucket counts.
        val scope = when (periode) {
            KostenPeriode.DAG -> cursor.substring(0, 7)
            KostenPeriode.MAAND -> cursor.substring(0, 4)
            KostenPeriode.JAAR -> null
        }
        // Filtering by prefix keeps only the newest month or year, so the running total starts at
        // that period's first bucket.
        val gecum = if (scope != null) alle.filter { it.key.startsWith(scope) } else alle
        var i = 0f
        var e = 0f
        // Running sums replace each bucket's own values, for example imports 2, 3, 1 become 2, 5,
        // 6. copy keeps the key, labels and partial flag.
        return gecum.map {
            i += it.importEur; e += it.exportEur
            it.copy(importEur = i, exportEur = e)
        }
    }
    return when (periode) {
        // Without cum, the list is trimmed to the newest 14 days or 13 months; the year view keeps
        // every year.
        KostenPeriode.DAG -> alle.takeLast(14)
        KostenPeriode.MAAND -> alle.takeLast(13)
        KostenPeriode.JAAR -> alle
    }
}

/** The line under the segments: what the bars show. */
fun kostenCaption(periode: KostenPeriode, cum: Boolean): String = when {
    // The cases mirror the trimming and cumulative scopes chosen in kostenBuckets, so caption and
    // bars stay in step.
    !cum && periode == KostenPeriode.DAG -> "Laatste 14 dagen, per dag"
    !cum && periode == KostenPeriode.MAAND -> "Laatste 13 maanden, per maand"
    !cum -> "Per kalenderjaar"
    periode == KostenPeriode.DAG -> "Deze maand, dag voor dag opgeteld"
    periode == KostenPeriode.MAAND -> "Dit jaar, maand voor maand opgeteld"
    else -> "Alle jaren, opgeteld"
}

// Energy-cost chart: draws the selectable bar or line chart of buckets, the detail line for the
// selected bucket, and the scrollable labels.
@Composable
fun EnergieKostenChart(buckets: List<KostenBucket>, lineMode: Boolean) {
    // An empty bucket list shows a no-history line and returns before state is created.
    if (buckets.isEmpty()) {
        Text("Nog geen historie.", color = Col.muted2, fontSize = 12.sp, modifier = Modifier.padding(vertical = 6.dp))
        return
    }
    /** Geselecteerde bucket-index (tik voor details); reset bij wissel van weergave of aantal buckets. */
    val sel = remember(buckets.size, lineMode) { mutableStateOf<Int?>(null) }
    val selected = sel.value
    // The size check skips a stale index left from a longer list.
    if (selected != null && selected < buckets.size) {
        val b = buckets[selected]
        Column(Modifier.fillMaxWidth().padding(bottom = 6.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(b.titel + if (b.partial) " (onvolledig)" else "", color = Col.text, fontSize = 12.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
                // A positive net amount is shown in red and zero or negative in green. eurSigned
                // adds the minus sign for negative amounts.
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
    // The scale top is the largest import or net value, at least 0.01; the bottom is the most
    // negative net value, or 0. Export does not enter the scale. For example, import max 50 and
    // net -10..30 give span 60 with zero at 50/60 of the height.
    val maxPos = max(
        buckets.fold(0.01f) { acc, b -> max(acc, max(b.importEur, b.nettoEur)) }, 0.01f)
    val minNeg = min(
        buckets.fold(0f) { acc, b -> min(acc, min(b.nettoEur, 0f)) }, 0f)
    val span = (maxPos - min(minNeg, 0f)).coerceAtLeast(0.01f)
    val n = buckets.size
    // Vaste balk-/puntbreedte: bij veel buckets wordt de grafiek horizontaal
    // schuifbaar i.p.v. dat alle balken tot een microscopische hoop ineenkrimpen.
    val barW = when {
        // Fewer buckets get wider bars, for example 12 buckets use 26 dp each, 312 dp in all, and
        // more than 16 buckets use 22 dp.
        n <= 2 -> 96.dp
        n <= 4 -> 64.dp
        n <= 6 -> 48.dp
        n <= 10 -> 34.dp
        n <= 16 -> 26.dp
        else -> 22.dp
    }
    // Because the effect is keyed on scroll.maxValue, it reruns once layout reports the scrollable
    // width, so the view ends at the newest buckets.
    val scroll = rememberScrollState()
    // Scroll naar rechts bij opbouw / verversing / instellingwissel.
    LaunchedEffect(n, lineMode, scroll.maxValue) { scroll.scrollTo(scroll.maxValue) }
    Row(Modifier.fillMaxWidth().horizontalScroll(scroll), verticalAlignment = Alignment.Top) {
    Column {
        // Tap x is divided by slot width into a bucket index, clamped to the valid range. Keying
        // on n and lineMode restarts detection when the layout changes.
        Canvas(modifier = Modifier.width(barW * n).height(104.dp).pointerInput(n, lineMode) {
            detectTapGestures { o ->
                val idx = (o.x / (size.width / n)).toInt().coerceIn(0, n - 1)
                sel.value = if (sel.value == idx) null else idx  // zelfde punt opnieuw = ontselecteren
            }
        }) {
            // Gets maxPos as the top value, so the zero line falls at maxPos/span of the height.
            energieKostenDraw(buckets, maxPos, span, lineMode, sel)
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
                    Text(if (showSub) b.asSub else "", color = Col.muted2, fontSize = 7.sp,
                        textAlign = TextAlign.Center, softWrap = false, maxLines = 1)
                }
            }
        }
    }
    }
}

/**
 * Centre x of slot i, for example slot width 30 and i = 2 give 75.
 */
private fun xOf(slotW: Float, i: Int) = slotW * i + slotW / 2f

/**
 * Top maps to y 0, and each unit below it moves down by height/span.
 */
private fun yOf(top: Float, span: Float, scope: DrawScope, v: Float) = (top - v) / span * scope.size.height

internal fun DrawScope.energieKostenDraw(
    buckets: List<KostenBucket>,
    top: Float,
    span: Float,
    lineMode: Boolean,
    selected: MutableState<Int?>,
) {
    val n = buckets.size
    val slotW = size.width / n
    // Equals yOf(top, span, 0), which is where the zero line and bar bases sit.
    val zeroY = top / span * size.height

    // Achtergrond van de geselecteerde kolom
    selected.value?.let { s ->
        drawRect(Col.text.copy(alpha = .08f), Offset(s * slotW, 0f), Size(slotW, size.height))
    }

    if (!lineMode) {
        val gap = 8.dp.toPx()
        buckets.forEachIndexed { i, b ->
            val bw = (slotW - gap).coerceAtMost(44.dp.toPx()).coerceAtLeast(3f)
            val x = slotW * i + (slotW - bw) / 2f
            // Partial buckets are drawn at half alpha in both bars.
            val a = if (b.partial) .5f else 1f
            // Import-balk (onder)
            val yImp = yOf(top, span, this, b.importEur)
            // The import bar is drawn first at 0.3 alpha, so the net bar at the same x covers it
            // where they overlap.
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
            // Segments join buckets p and i; a single bucket draws no lines, only its dot.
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
            // The selected net dot is drawn larger and in the text colour; the others are small
            // red dots.
            drawCircle(if (selected.value == i) Col.text else Col.red, if (selected.value == i) 4.dp.toPx() else 2.dp.toPx(), Offset(xOf(slotW, i), yc))
        }
    }
    // The zero line is drawn last, so it stays visible over bars and lines.
    drawLine(Col.line2, Offset(0f, zeroY), Offset(size.width, zeroY), 1.dp.toPx())
}
