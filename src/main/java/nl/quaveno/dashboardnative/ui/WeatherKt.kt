package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.quaveno.dashboardnative.WxDay
import nl.quaveno.dashboardnative.WxHour
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

@Composable
private fun HourlyDialog(
    day: WxDay,
    hoursState: MutableState<List<WxHour>?>,
    failedState: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    val hours by hoursState
    val noData by failedState
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Sluiten") }
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Local copy lets the delegated state smart-cast to non-null in the branch below.
                val list = hours
                // Failure is checked first, so it replaces the loading text even before any list
                // arrives.
                when {
                    noData -> Text("Uurdata niet beschikbaar.", color = Col.muted2, fontSize = 13.sp)
                    list == null -> Text("Uurweer ophalen…", color = Col.muted2, fontSize = 13.sp)
                    else -> {
                        // Matches only hours stored as zero-padded "HH:00" strings.
                        val nowH = String.format("%02d:00", Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
                        for (h in list) {
                            // Highlight the current hour, only for today's forecast
                            val isNow = day.day == "vandaag" && h.hhmm == nowH
                            val (icon, label) = weatherCond(h.cond)
                            Row(
                                modifier = Modifier.fillMaxWidth().background(if (isNow) Col.blue.copy(alpha = 0.1f) else Color.Transparent).padding(horizontal = 2.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(h.hhmm, color = if (isNow) Col.blue else Col.muted2, fontSize = 12.sp, fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.width(44.dp))
                                Icon(icon, label, tint = Col.amber.copy(alpha = 0.85f), modifier = Modifier.size(16.dp))
                                Text("${h.temp}°", color = Col.text, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 10.dp).width(34.dp))
                                val rp = h.rainPct
                                // A missing percentage shows as empty text but keeps the 56 dp
                                // width, so the wind column stays aligned.
                                Text(rp?.let { "☔ $it%" } ?: "", color = if ((rp ?: 0) >= 40) Col.blue else Col.muted2, fontSize = 11.sp, modifier = Modifier.width(56.dp))
                                Text(h.wind?.let { "$it km/u" } ?: "", color = Col.muted2, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    )
}

/* ── Relatieve vochtigheid, zon-op/ondergang en tijdnotatie ── */

// Magnus formula: saturation vapour pressure factor for a temperature in °C
private fun relHumEs(t: Double) = exp(17.625 * t / (t + 243.04))
private fun relHum(t: Int?, td: Int?): Int? {
    if (t == null || td == null) return null
    // Ratio of saturation factors at dew point and temperature, e.g. t 20, td 10 gives about 2.007
    // / 3.819 = 53%.
    val h = 100.0 * relHumEs(td.toDouble()) / relHumEs(t.toDouble())
    // A dew point above the temperature would exceed 100, so the result is clamped.
    return h.roundToInt().coerceIn(0, 100)
}

/** Zon-op/-ondergang in lokale tijd; null als de zon niet op-/ondergaat. */
private fun sunTimes(lat: Double, lng: Double): Pair<String, String>? = try {
    val cal = Calendar.getInstance()
    val n = cal.get(Calendar.DAY_OF_YEAR)
    // Uses today's current UTC offset, so both times are shifted by the same amount.
    val offsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
    fun calc(rising: Boolean): Double {
        val lngHour = lng / 15.0
        val tt = n + ((if (rising) 6.0 else 18.0) - lngHour) / 24.0
        val m = 0.9856 * tt - 3.289
        val l = ((m + 1.916 * sin(Math.toRadians(m)) + 0.020 * sin(Math.toRadians(2 * m)) + 282.634 + 360) % 360)
        val ra = run { var r = Math.toDegrees(atan(0.91764 * tan(Math.toRadians(l)))); ((r + 360) % 360) }
        // atan gives -90..90 degrees; this shifts ra into the same quadrant as l.
        val lq = floor(l / 90.0) * 90.0; val ra90 = floor(ra / 90.0) * 90.0
        val raH = (ra + (lq - ra90)) / 15.0
        val sinDec = 0.39782 * sin(Math.toRadians(l))
        val cosDec = cos(asin(sinDec))
        val cosH = (cos(Math.toRadians(90.833)) - sinDec * sin(Math.toRadians(lat))) / (cosDec * cos(Math.toRadians(lat)))
        // Polar day or night gives cosH outside [-1, 1]; the thrown exception is caught below and
        // the function returns null.
        require(cosH in -1.0..1.0)
        val h = (if (rising) 360.0 - Math.toDegrees(acos(cosH)) else Math.toDegrees(acos(cosH))) / 15.0
        val t = h + raH - 0.06571 * tt - 6.622
        // Kotlin's % keeps the sign of the dividend, so negative results are moved into [0, 24).
        val ut = ((t - lngHour) % 24.0).let { if (it < 0) it + 24.0 else it }
        return ut
    }
    fun fmt(h: Double): String {
        val mins = (h * 60).roundToInt()
        // Adds the UTC offset and wraps into 0..1439 minutes, e.g. ut 23.5 h with offset +120
        // gives 1530 % 1440 = 90, shown as 1:30.
        val lm = ((mins + offsetMin) % 1440 + 1440) % 1440
        return "%d:%02d".format(lm / 60, lm % 60)
    }
    fmt(calc(true)) to fmt(calc(false))
} catch (_: Exception) { null }

private fun avTime(ts: Long?, utc: Boolean, pattern: String = "HH:mm", suffix: Boolean = true): String? = ts?.let {
    // A new formatter per call, so none is shared between threads.
    val f = SimpleDateFormat(pattern, Locale("nl"))
    if (utc) f.timeZone = TimeZone.getTimeZone("UTC")
    // "Z" marks UTC and " LT" marks local time; with suffix off, neither is added.
    f.format(Date(it)) + if (!suffix) "" else if (utc) "Z" else " LT"
}
