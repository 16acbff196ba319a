package nl.quaveno.dashboardnative.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.roundToInt
import nl.quaveno.dashboardnative.DashViewModel

// Weerkaart: actuele omstandigheden, uitklapbare verwachting per dag en het uurverloop.
@Composable
fun WeatherCard(vm: DashViewModel, s: Map<String, String>) {
    val cur  by vm.weatherNow.collectAsState()
    val fc   by vm.weatherFc.collectAsState()
    val here by vm.locWeather.collectAsState()
    var metarOpen  by remember { mutableStateOf(false) }
    // Uitklapbare verwachting.
    var detailOpen by remember { mutableStateOf(false) }
    // Locatiekeuze voor de verwachting (false = thuis).
    var useHere by remember { mutableStateOf(false) }
    // Uurverloop-kaart voor de gekozen verwachtingsdag (null = gesloten).
    var hourDay by remember { mutableStateOf<nl.quaveno.dashboardnative.WxDay?>(null) }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // A denied request switches the choice back to home. A granted one only starts loading
    // location weather.
    val hereLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.loadLocationWeather() else useHere = false
    }
    if (metarOpen) MetarDialog(vm) { metarOpen = false }
    // Bron kiezen: "Hier" -> de locatielaag zodra die beschikbaar is; anders de thuisgegevens.
    val usingHere = useHere && here != null
    // Without a home condition value, an empty string goes to weatherCond.
    val cond = if (usingHere) here!!.cond else (s["weather.buienradar"] ?: "")
    val (icon, label) = weatherCond(cond)
    val temp  = if (usingHere) here!!.temp.toString()  else cur["temperature"]
    val feels = if (usingHere) here!!.feels?.toString() else cur["apparent_temperature"]
    // Home wind arrives as text and is rounded to whole km/u, e.g. "12.6" becomes 13. Text that
    // does not parse gives null, and the wind part is left out.
    val wind  = if (usingHere) here!!.wind
                else cur["wind_speed"]?.toFloatOrNull()?.roundToInt()
    val hum   = if (usingHere) here!!.hum?.toString() else cur["humidity"]
    val days = if (usingHere) here!!.days else fc
    val sourceName = if (usingHere) (here!!.place ?: "huidige locatie")
                     else "thuis"

    // Tapping anywhere on the card toggles the forecast, and the arrow icon toggles it too.
    Column(
        Modifier.fillMaxWidth().padding(top = 10.dp).clip(RoundedCornerShape(14.dp))
            .background(Col.bg2).border(1.dp, Col.line, RoundedCornerShape(14.dp))
            .hapticClickable { detailOpen = !detailOpen }
            .padding(horizontal = 14.dp, vertical = 11.dp).animateContentSize()
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(icon, null, Modifier.size(26.dp), tint = Col.amber)
            // A missing temperature shows "--" instead of a degree value, e.g. "12" shows as
            // "12°".
            Text(temp?.plus("°") ?: "--", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                color = Col.text, modifier = Modifier.padding(start = 10.dp))
            Text("$label · $sourceName", fontSize = 13.sp, color = Col.muted, maxLines = 1,
                modifier = Modifier.padding(start = 8.dp).weight(1f))
            // Gevoelstemperatuur, wind, vochtigheid.
            val extra = buildString {
                feels?.let { append("gevoel $it°") }
                wind?.let { append(" · $it km/u") }
                hum?.let { append(" · $it%") }
            }
            Text(extra, fontSize = 10.sp, color = Col.muted2, maxLines = 1)
            Icon(if (detailOpen) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                if (detailOpen) "Inklappen" else "5-daagse verwachting", Modifier.padding(start = 6.dp).size(20.dp).clip(RoundedCornerShape(6.dp)).hapticClickable { detailOpen = !detailOpen }, tint = Col.muted2)
        }
        if (detailOpen) {
            Spacer(Modifier.height(9.dp)); Divider(); Spacer(Modifier.height(8.dp))
            // Locatiekeuze + luchtvaartinformatie.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SegChip("🏠 Thuis", !useHere) { useHere = false }
                Spacer(Modifier.width(6.dp))
                SegChip("📍 Hier", useHere) {
                    // If coarse location is already granted, switch at once and load. Otherwise
                    // ask first and let the launcher callback decide.
                    if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                        useHere = true; vm.loadLocationWeather()
                    } else {
                        hereLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    }
                }
                Spacer(Modifier.width(6.dp))
                SegChip("✈️ Luchtvaart", false) { metarOpen = true }
                Spacer(Modifier.weight(1f))
                when {
                    // Shows a loading hint while "Hier" is chosen but no location data exists yet.
                    // Once data exists, the place name is shown if there is one.
                    useHere && here == null -> Text("locatie ophalen…", fontSize = 10.sp, color = Col.muted2)
                    usingHere && here!!.place != null -> Text(here!!.place!!, fontSize = 10.sp, color = Col.muted2)
                }
            }
            // The day row is drawn only for more than one forecast day.
            if (days.size > 1) {
                Spacer(Modifier.height(9.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    days.forEach { d ->
                        val (dIcon, _) = weatherCond(d.cond)
                        Column(
                            Modifier.clip(RoundedCornerShape(8.dp)).hapticClickable { hourDay = d }.padding(horizontal = 4.dp, vertical = 2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(d.day.uppercase(Locale.getDefault()), fontSize = 8.sp, color = Col.muted2,
                                fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                            Icon(dIcon, null, Modifier.padding(vertical = 2.dp).size(15.dp),
                                tint = Col.amber.copy(alpha = 0.85f))
                            Row {
                                Text("${d.hi}°", fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold, color = Col.text)
                                // The low temperature is optional, and without it only the high is
                                // shown.
                                d.lo?.let { Text("/$it°", fontSize = 10.sp, color = Col.muted2) }
                            }
                        }
                    }
                }
            }
        }
    }
    // The hourly dialog sits outside the card, so it stays open when the forecast is collapsed. It
    // receives the same source choice and name as the card.
    hourDay?.let { HourlyDialog(vm, it, usingHere, sourceName) { hourDay = null } }
}
