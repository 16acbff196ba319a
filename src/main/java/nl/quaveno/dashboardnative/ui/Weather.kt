/*
 * Renders the dashboard weather card and its aviation-weather dialogs, plus the plain helpers they
 * rely on for humidity, sunrise and sunset, time formatting and METAR text. WeatherCard reads
 * current and forecast flows from DashViewModel, and when the user picks the device location it
 * switches every displayed value to the location layer, after a coarse-location permission check.
 * Tapping a forecast day opens an hourly dialog that fetches data per date and draws it with
 * DrawHourChart. The aviation chip opens a METAR station list, and each entry opens MetarDetail,
 * which fetches the TAF and NOTAMs for that ICAO code. Aviation times are formatted by avTime,
 * which switches between device local time and UTC according to a toggle stored in the view model
 * settings.
 */
package nl.quaveno.dashboardnative.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material.icons.rounded.NightsStay
import androidx.compose.material.icons.rounded.Thunderstorm
import androidx.compose.material.icons.rounded.Umbrella
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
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
import nl.quaveno.dashboardnative.DashViewModel
import nl.quaveno.dashboardnative.Metar
import nl.quaveno.dashboardnative.Notam
import nl.quaveno.dashboardnative.TafDecoded
import nl.quaveno.dashboardnative.WxDay
import nl.quaveno.dashboardnative.WxHour

// Maps a weather condition name to an icon and a Dutch label; unknown names keep their own text.
fun weatherCond(c: String): Pair<ImageVector, String> = when (c) {
    "clear-night" -> Icons.Rounded.NightsStay to "Helder"
    "cloudy" -> Icons.Rounded.Cloud to "Bewolkt"
    "lightning-rainy", "lightning" -> Icons.Rounded.Thunderstorm to "Onweer"
    "rainy" -> Icons.Rounded.Umbrella to "Regen"
    "pouring" -> Icons.Rounded.Umbrella to "Stortregen"
    "partlycloudy" -> Icons.Rounded.Cloud to "Half bewolkt"
    "snowy", "snowy-rainy" -> Icons.Rounded.AcUnit to "Sneeuw"
    "windy", "windy-variant" -> Icons.Rounded.Air to "Winderig"
    "fog" -> Icons.Rounded.Cloud to "Mist"
    "hail" -> Icons.Rounded.AcUnit to "Hagel"
    "sunny" -> Icons.Rounded.WbSunny to "Zonnig"
    else -> Icons.Rounded.WbSunny to c
}

// Laatste bekende positie van het apparaat.
internal fun lastLocation(ctx: Context): Pair<Double, Double>? {
    // Without coarse-location permission, no provider is queried and the caller gets null, as if
    // no fix existed.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    var best: Location? = null
    // Every provider is asked for its cached fix, and the one with the newest timestamp wins. For
    // example, a GPS fix from 10 minutes ago loses to a network fix from 2 minutes ago.
    for (p in lm.allProviders) {
        try {
            // A provider with no cached fix is skipped. A SecurityException from one provider only
            // skips that provider, so the loop still checks the rest.
            val l = lm.getLastKnownLocation(p) ?: continue
            if (best == null || l.time > best.time) best = l
        } catch (e: SecurityException) {}
    }
    // The result is a latitude-to-longitude pair, or null when no provider had any fix.
    return best?.let { it.latitude to it.longitude }
}

// Weerkaart: actuele omstandigheden, uitklapbare verwachting per dag en het uurverloop.
@Composable
fun WeatherCard(vm: DashViewModel, s: Map<String, String>) {
    // These three flows are collected, so any emission recomposes the card. The location layer
    // stays null until the view model has loaded it.
    val cur  by vm.weatherNow.collectAsState()
    val fc   by vm.weatherFc.collectAsState()
    val here by vm.locWeather.collectAsState()
    var metarOpen  by remember { mutableStateOf(false) }
    // Uitklapbare verwachting.
    var detailOpen by remember { mutableStateOf(false) }
    // Locatiekeuze voor de verwachting (false = thuis).
    var useHere by remember { mutableStateOf(false) }
    // Uurverloop-kaart voor de gekozen verwachtingsdag (null = gesloten).
    var hourDay by remember { mutableStateOf<WxDay?>(null) }
    val ctx = LocalContext.current
    // On grant, this loads the location weather. On denial, it resets the choice to home so the
    // card does not keep waiting for data that will not come.
    val hereLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.loadLocationWeather() else useHere = false
    }
    if (metarOpen) MetarDialog(vm) { metarOpen = false }
    // Bron kiezen: "Hier" -> de locatielaag zodra die beschikbaar is; anders de thuisgegevens.
    val usingHere = useHere && here != null
    // The home condition comes from settings, not from the current-weather map. A missing key maps
    // to the empty string, which weatherCond returns unchanged as the label.
    val cond = if (usingHere) here!!.cond else (s["weather.buienradar"] ?: "")
    val (icon, label) = weatherCond(cond)
    // The temperature is a String from either source, so null falls through to "--" below.
    val temp  = if (usingHere) here!!.temp.toString()  else cur["temperature"]
    val feels = if (usingHere) here!!.feels?.toString() else cur["apparent_temperature"]
    // The home wind speed is parsed from text and rounded. For example, "12.6" becomes 13. Text
    // that does not parse gives null, and the wind segment is then left out of the extra line.
    val wind  = if (usingHere) here!!.wind
                else cur["wind_speed"]?.toFloatOrNull()?.roundToInt()
    val hum   = if (usingHere) here!!.hum?.toString() else cur["humidity"]
    // The forecast days are switched together with the current values, so the day row below always
    // matches the chosen source.
    val days = if (usingHere) here!!.days else fc
    val sourceName = if (usingHere) (here!!.place ?: "huidige locatie")
                     else "thuis"

    // Tapping anywhere on the card toggles the expanded forecast. animateContentSize animates the
    // height change when the detail section appears or disappears.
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
            // Builds the temperature label, for example "17°", or "--" when no value is known.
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
            // This chevron has its own click handler and toggles the same state as the card
            // itself. The content description changes with the state.
            Icon(if (detailOpen) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                if (detailOpen) "Inklappen" else "5-daagse verwachting", Modifier.padding(start = 6.dp).size(20.dp).clip(RoundedCornerShape(6.dp)).hapticClickable { detailOpen = !detailOpen }, tint = Col.muted2)
        }
        if (detailOpen) {
            Spacer(Modifier.height(9.dp)); Divider(); Spacer(Modifier.height(8.dp))
            // Locatiekeuze + luchtvaartinformatie.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Choosing home just flips the flag. The location layer is kept, so switching back
                // to "Hier" shows it again at once.
                SegChip("🏠 Thuis", !useHere) { useHere = false }
                Spacer(Modifier.width(6.dp))
                // With permission already granted, the source switches and a reload starts
                // straight away. Otherwise the system permission prompt is shown, and its result
                // arrives in hereLauncher's callback.
                SegChip("📍 Hier", useHere) {
                    if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                        useHere = true; vm.loadLocationWeather()
                    } else {
                        hereLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
                    }
                }
                Spacer(Modifier.width(6.dp))
                // This chip is never shown as selected. It only opens the METAR dialog.
                SegChip("✈️ Luchtvaart", false) { metarOpen = true }
                Spacer(Modifier.weight(1f))
                // Shows "locatie ophalen…" while location mode waits for data, or the place name
                // once it has arrived. Home mode shows nothing here.
                when {
                    useHere && here == null -> Text("locatie ophalen…", fontSize = 10.sp, color = Col.muted2)
                    usingHere && here!!.place != null -> Text(here!!.place!!, fontSize = 10.sp, color = Col.muted2)
                }
            }
            // The day row is only drawn when there is more than one forecast day.
            if (days.size > 1) {
                Spacer(Modifier.height(9.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Tapping a day stores it in hourDay, and that opens the hourly dialog at the
                    // bottom of this function.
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
                                // The low temperature is optional. Without it only the high is
                                // shown, for example "18°" instead of "18°/9°".
                                d.lo?.let { Text("/$it°", fontSize = 10.sp, color = Col.muted2) }
                            }
                        }
                    }
                }
            }
        }
    }
    // The hourly dialog gets the source flag and name that were current when it was drawn, and
    // closing it clears hourDay.
    hourDay?.let { HourlyDialog(vm, it, usingHere, sourceName) { hourDay = null } }
}

/**
 * Shows one forecast day's hourly data in a dialog, with three states. hours is null while
 * loading, noData is set when the fetch reports null, and otherwise the list is drawn. An empty
 * list is handled by DrawHourChart's own message.
 */
@Composable
private fun HourlyDialog(model: DashViewModel, day: WxDay, here: Boolean, label: String, onDismiss: () -> Unit) {
    val date = day.date
    // null = nog laden, anders het (mogelijk lege) uurvoorspel. Gekeyd op de dag.
    val hours = remember(date) { mutableStateOf<List<WxHour>?>(null) }
    val noData = remember(date) { mutableStateOf(false) }
    // The fetch is restarted only when the date changes. date is asserted non-null, so a WxDay
    // without a date throws here.
    LaunchedEffect(date) {
        // The callback sets both states together, so a null result shows the no-data text, never
        // the endless "Laden…" row.
        model.fetchHourly(here, date!!) { list -> hours.value = list; noData.value = (list == null) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Sluiten") } },
        title = { Text("Weer per uur · ${day.day} · $label", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        text = {
            val hs = hours.value
            when {
                noData.value -> Text("Geen uurdata op dit moment", fontSize = 13.sp)
                hs == null   -> Row { CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Col.blue); Spacer(Modifier.width(8.dp)); Text("Laden…", fontSize = 13.sp) }
                else -> DrawHourChart(hs, Modifier.fillMaxWidth().padding(vertical = 4.dp))
            }
        },
        containerColor = Col.bg2, titleContentColor = Col.text,
    )
}

/**
 * Joins a start and end time with an en dash. Only the end time gets the " LT" or "Z" suffix, so
 * both times read as one zone, for example "ma 12:00 – di 06:00Z". A null side is dropped together
 * with the dash, and if both are null the result is an empty string.
 */
private fun avRange(from: Long?, to: Long?, utc: Boolean, pattern: String): String {
    val a = avTime(from, utc, pattern, false)
    val b = avTime(to, utc, pattern)
    return listOfNotNull(a, b).joinToString(" – ")
}

/**
 * A pill-shaped toggle chip. When on, it uses the background colour for its text and fills itself
 * with blue, reversing the off look. The caller owns the state and decides what a click does.
 */
@Composable
private fun SegChip(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        label,
        fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
        color = if (on) Col.bg else Col.muted,
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (on) Col.blue else Col.bg)
            .border(1.dp, if (on) Col.blue else Col.line2, RoundedCornerShape(7.dp))
            .hapticClickable(onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    )
}

/**
 * A key and value row for the aviation detail. The fixed 104 dp key column lines up the values
 * under each other, and long values wrap inside the remaining width.
 */
@Composable
private fun MRow(key: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            key, modifier = Modifier.width(104.dp), color = Col.muted2, fontSize = 12.sp,
        )
        Text(
            value, modifier = Modifier.weight(1f), color = Col.text, fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A section header with an optional composable at its right end, such as a badge or filter chips,
 * followed by a divider and a small gap.
 */
@Composable
private fun MSection(title: String, action: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title, modifier = Modifier.weight(1f), color = Col.text, fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        action?.invoke()
    }
    Divider(); Spacer(Modifier.height(4.dp))
}

// Kleur volgt de flight-category.
@Composable
private fun CatBadge(cat: String) {
    // Any category other than the three listed, including an empty string, falls back to purple.
    val c = when (cat) {
        "IFR" -> Col.red; "MVFR" -> Col.blue; "VFR" -> Col.green; else -> Col.purple
    }
    Text(
        cat, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, color = Col.bg,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(c)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}

/**
 * A two-level station dialog: a list of METAR stations, or the detail view for the chosen one.
 * stations is null until fetchMetars calls back, which tells the loading state apart from an empty
 * result.
 */
@Composable
private fun MetarDialog(model: DashViewModel, onDismiss: () -> Unit) {
    var stations by remember { mutableStateOf<List<Metar>?>(null) }
    var selected by remember { mutableStateOf<Metar?>(null) }
    // Voorkeur voorop (gewenst); wordt bijgewerkt als gebruiker wisselt.
    var utc by remember { mutableStateOf(model.settings.metarUtc) }

    // Keyed on Unit, so stations are fetched once each time the dialog enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { model.fetchMetars { stations = it } }

    // Copies the delegated state into a local so the null checks below smart-cast it, and
    // MetarDetail receives a non-null station.
    val metar = selected
    AlertDialog(
        // In een kaart: terug naar het overzicht (niet sluiten); in het overzicht: sluiten.
        onDismissRequest = { if (selected != null) selected = null else onDismiss() },
        confirmButton = {
        Box(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.systemBars)) {
            // The button closes the whole dialog from either level.
            TextButton(modifier = Modifier.align(Alignment.CenterEnd), onClick = onDismiss)
            {
                Text("Sluiten")
            }
        }
    },
        title = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow exists only in the detail view, and tapping it clears the selection,
            // like the dismiss handler does.
            if (metar != null) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    "Terug",
                    tint = Col.muted,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(22.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .hapticClickable { selected = null },
                )
            }
            val heading = metar?.name ?: "Luchtvaartweer"
            Text(
                heading,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            SegChip("LT", !utc) { utc = false; model.settings.metarUtc = false }
            Spacer(Modifier.width(5.dp))
            SegChip("UTC", utc) { utc = true; model.settings.metarUtc = true }
        }
    },
        text = {
        // Overzicht van stations, of de details van het gekozen station.
        Box(Modifier.fillMaxWidth()) {
            // Both levels cap their height at 300 dp and scroll, so a long station list or NOTAM
            // list stays inside the dialog.
            if (metar == null) {
                Column(
                    Modifier
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (stations == null) Text("Laden…", color = Col.muted)
                    else if (stations!!.isEmpty()) Text(
                        "Geen METAR beschikbaar.",
                        color = Col.red
                    )
                    else stations!!.forEach { st ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .border(1.dp, Col.line, RoundedCornerShape(10.dp))
                                .hapticClickable { selected = st }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            Text(
                                metarTitle(st, uk = model.settings.metarUk),
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                            Text(
                                metarShort(st),
                                color = Col.muted,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.5.sp
                            )
                            Text(
                                metarAgo(st.obs ?: 0, utc).uppercase(),
                                color = Col.text.copy(alpha = 0.85f),
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            } else {
                Column(
                    Modifier
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    MetarDetail(model, metar, utc)
                }
            }
        }
    },
        containerColor = Col.bg2,
        titleContentColor = Col.text,
    )
}

// ---------- METAR chip -> gedetailleerd (decoded) + TAF/NOTAM links ----------
@Composable
private fun MetarDialog(model: DashViewModel) {
    // Unlike the overload above, this dialog's visibility and data live in the view model. It
    // closes by clearing model.showMetars, and it reads the METAR list from the model's state.
    var sel by remember { mutableStateOf<Metar?>(null) }
    val metars by model.metars
    var showMap by remember { mutableStateOf(false) }
    // A refresh is started only when the model has no list yet, so reopening the dialog reuses the
    // data already loaded.
    LaunchedEffect(Unit) { if (model.metars.value == null) model.refreshMetars() }
    val cur = sel
    AlertDialog(
        onDismissRequest = { model.showMetars.value = false; sel = null },
        confirmButton = { TextButton(onClick = { model.showMetars.value = false; sel = null }) { Text("Sluiten", color = Col.blue) } },
        containerColor = Col.bg2,
        title = { Row(verticalAlignment = Alignment.CenterVertically) {
            Text("EHLE / EHEH — Eelde & Lelystad", color = Col.text, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
            val t = model.tafTxt.value ?: ""
            // Shows the TAF issue time taken from the stored TAF text, or a placeholder when no
            // time can be found.
            Text("TAF ${extractTimeZ(t).ifEmpty { "kis.…" }}", color = Col.muted2, fontSize = 11.sp)
        } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (cur != null) MetarDetail(model, cur, showMap)
                else {
                    val list = metars
                    if (list == null) Text("METAR/TAF ophalen…", color = Col.muted2, fontSize = 13.sp)
                    else if (list.isEmpty()) Text("Geen data — controleer de internetverbinding.", color = Col.muted2, fontSize = 13.sp)
                    else list.forEach { m ->
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(12.dp))
                                .background(Col.bg).border(1.dp, if (m.icao == "EHLE") Col.amber.copy(alpha = 0.45f) else Col.line, RoundedCornerShape(12.dp))
                                .hapticClickable { sel = m }.padding(12.dp)
                        ) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(m.name, color = Col.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
                                Text(m.icao, color = Col.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 6.dp))
                                CatBadge(m.cat)
                            }
                            Row(Modifier.fillMaxWidth().padding(top = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                                // METAR wind direction is where the wind comes from. Adding 180°
                                // turns the arrow to show where it blows to. For example, 240
                                // becomes (240 + 180) % 360 = 60.
                                m.wdir?.let { d -> Icon(Icons.Rounded.Navigation, null, Modifier.size(15.dp).rotate((d + 180) % 360f), tint = Col.blue) }
                                Text(m.windTxt, color = Col.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 5.dp).weight(1f))
                                m.altim?.let { Text("$it hPa", color = Col.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 10.dp)) }
                                m.temp?.let { Text("${it}°C", color = Col.text, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                            }
                            Row(Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.Top) {
                                // Visibility is appended only when it has text, so a station
                                // without it shows just the cloud line.
                                val desc = m.cloudTxt + (if (m.visTxt.isNotBlank()) " · ${m.visTxt}" else "")
                                Text(desc, color = Col.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                                m.ageMin?.let { Text("${it}′", color = Col.muted2, fontSize = 11.sp) }
                            }
                        }
                    }
                    // This hint is shown under the loading and empty messages as well as under the
                    // list.
                    Text("Tik een veld voor decoded METAR · TAF · NOTAM", color = Col.muted2, fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    )
}

/**
 * Shows the decoded METAR with derived values, followed by the TAF and the NOTAM list for one
 * station. The state below is keyed on m.icao, so opening a different station resets the TAF, the
 * NOTAMs and the filter instead of briefly showing the previous station's data.
 */
@Composable
private fun MetarDetail(model: DashViewModel, m: Metar, utc: Boolean) {
    // TAF en NOTAM's per station laden (keyed op de ICAO-code).
    var taf by remember(m.icao) { mutableStateOf<TafDecoded?>(null) }
    // taf on its own cannot tell loading apart from "no TAF", because both are null. This flag is
    // set when fetchTaf calls back, whatever the result.
    var tafLoaded by remember(m.icao) { mutableStateOf(false) }
    var notams by remember(m.icao) { mutableStateOf<List<Notam>?>(null) }
    val filterState = remember(m.icao) { mutableStateOf("alles") }
    // Both fetches are started from the same effect. Each one fills its own state when its
    // callback runs.
    LaunchedEffect(m.icao) {
        model.fetchTaf(m.icao) { t -> taf = t; tafLoaded = true }
        model.fetchNotams(m.icao) { l -> notams = l }
    }
    Column(Modifier.fillMaxWidth()) {
        MSection("METAR") { metarCatBadge(m) }
        // Adds the age when it is known, for example "14:25 LT, 12 min geleden".
        MRow("Uitgegeven", (avTime(m.issuedAt, utc) ?: "--") + (m.ageMin?.let { ", $it min geleden" } ?: ""))
        // Variable wind directions go on a new line inside the value column.
        MRow("Wind", m.windTxt + (m.gust?.let { ", stoten $it kt" } ?: "") + (m.varWind?.let { ",\n$it" } ?: ""))
        MRow("Bewolking", m.cloudTxt)
        // The "Zicht " prefix is removed because the row key already says it.
        if (m.visTxt.isNotBlank()) MRow("Zicht", m.visTxt.removePrefix("Zicht "))
        MRow("Temperatuur", (m.temp?.let { "$it °C" } ?: "--") + (m.dewp?.let { ", dauwpunt $it °C" } ?: ""))
        // Humidity is derived from temperature and dew point, and the row is skipped when either
        // is missing.
        relHum(m.temp, m.dewp)?.let { MRow("Vochtigheid", "$it %") }
        m.altim?.let { MRow("QNH", "$it hPa") }
        // Drukhoogte uit QNH en veldhoogte; dichtheidshoogte daarnaast uit het verschil met de
        // ISA-temperatuur op veldhoogte. Alleen getoond als de benodigde gegevens er zijn.
        m.altim?.let { q ->
            m.elevFt?.let { f ->
                val pa = (f + (1013.25 - q) * 27.3).roundToInt()
                MRow("Drukhoogte", "$pa ft (${Math.abs(pa - f)} ft ${if (pa >= f) "boven" else "onder"} veld)")
                m.temp?.let { t ->
                    val isaTemp = 15.0 - f * 1.9812 / 1000.0
                    val da = (pa + (t - isaTemp) * 118.8).roundToInt()
                    MRow("Dichtheidshoogte", "$da ft (${Math.abs(da - f)} ft ${if (da >= f) "boven" else "onder"} veld)")
                }
            }
        }
        // Zonsopkomst/-ondergang op de locatie, als de stationscoördinaten bekend zijn.
        if (m.lat != null && m.lon != null) sunTimes(m.lat, m.lon)?.let { (sr, ss) -> MRow("Daglicht", "op $sr, onder $ss LT") }
        // The source label is a fixed string. It does not come from the Metar object.
        MRow("Bron", "NOAA / aviationweather.gov")
        Text(m.raw, color = Col.muted2, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
            lineHeight = 14.sp, modifier = Modifier.padding(top = 6.dp))

        MSection("TAF")
        val decoded = taf
        // Three TAF states: still loading, loaded with no TAF, or a decoded TAF with its issue
        // time, validity range and change periods.
        when {
            !tafLoaded -> Text("TAF ophalen…", color = Col.muted2, fontSize = 12.sp)
            decoded == null -> Text("Geen TAF beschikbaar voor ${m.icao}.", color = Col.muted2, fontSize = 12.sp)
            else -> {
                avTime(decoded.issuedAt, utc)?.let { MRow("Uitgegeven", it) }
                if (decoded.validFromMs != null) MRow("Geldig", avRange(decoded.validFromMs, decoded.validToMs, utc, "EEE HH:mm"))
                for (p in decoded.periods) {
                    Text("${p.kind} ${avRange(p.fromMs, p.toMs, utc, "EEE HH:mm")}",
                        color = Col.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 7.dp))
                    // Only the non-blank period details are shown, each with its first letter made
                    // upper case.
                    listOf(p.windTxt, p.wxTxt, p.cloudTxt, p.visTxt).filter { it.isNotBlank() }.forEach { line ->
                        Text(line.replaceFirstChar { it.uppercase() }, color = Col.muted, fontSize = 12.sp,
                            modifier = Modifier.padding(start = 10.dp, top = 1.dp))
                    }
                }
                Text(decoded.raw, color = Col.muted2, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                    lineHeight = 14.sp, modifier = Modifier.padding(top = 8.dp))
            }
        }

        val notamList = notams
        val filter = filterState.value
        // shown stays null until the NOTAMs arrive, so the header count only appears after
        // loading. "V" and "I" keep NOTAMs whose traffic text contains that letter. Any other
        // filter value keeps all of them.
        val shown = notamList?.filter {
            when (filter) { "V" -> it.traffic.contains("V"); "I" -> it.traffic.contains("I"); else -> true }
        }
        // The filter chips write into filterState, and that recomposes this section with the new
        // filter.
        MSection("NOTAM" + (if (shown != null) " · ${shown.size}" else "")) { segmentRow(filterState) }
        when {
            notamList == null -> Text("NOTAM's ophalen…", color = Col.muted2, fontSize = 12.sp)
            // Tells "nothing published" apart from "everything filtered out" by checking the
            // unfiltered list.
            shown.isNullOrEmpty() -> Text(
                if (notamList.isEmpty()) "Geen NOTAM's gevonden." else "Geen NOTAM's binnen dit filter.",
                color = Col.muted2, fontSize = 12.sp)
            else -> shown.forEach { n ->
                Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Col.bg)
                    .border(1.dp, Col.line, RoundedCornerShape(10.dp)).padding(10.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("${m.icao} ${n.num}", color = Col.text, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.weight(1f))
                        // A NOTAM whose traffic text contains both letters gets both an IFR and a
                        // VFR badge.
                        if (n.traffic.contains("I")) Text("IFR", color = Col.bg, fontSize = 9.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(start = 4.dp).clip(RoundedCornerShape(4.dp))
                                .background(Col.blue).padding(horizontal = 5.dp, vertical = 1.dp))
                        if (n.traffic.contains("V")) Text("VFR", color = Col.bg, fontSize = 9.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(start = 4.dp).clip(RoundedCornerShape(4.dp))
                                .background(Col.green).padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                    // The validity window is built from whichever ends are known. " (geschat)"
                    // marks an estimated end. If every part is missing, the line is not shown.
                    val window = buildString {
                        avTime(n.fromMs, utc, "d MMM HH:mm")?.let { append(it) }
                        avTime(n.toMs, utc, "d MMM HH:mm")?.let { append(" tot ").append(it) }
                        if (n.est) append(" (geschat)")
                    }
                    if (window.isNotBlank()) Text(window, color = Col.amber, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
                    Text(n.text, color = Col.muted, fontSize = 11.sp, lineHeight = 15.sp,
                        modifier = Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

/**
 * Lets MSection use the category badge for a given METAR.
 */
@Composable
private fun metarCatBadge(metar: Metar) = CatBadge(metar.cat)

// Flight-category filter: "alles" shows everything, "V" only VFR, "I" only IFR.
@Composable
private fun segmentRow(filterState: MutableState<String>) { var filter by filterState; Row(verticalAlignment = Alignment.Top) {
  // Each chip writes through the delegated state, so the change reaches the MutableState owned by
  // MetarDetail.
  SegChip("Alles", filter=="alles") { filter = "alles" }; Spacer(Modifier.width(5.dp))
  SegChip("VFR",   filter=="V")     { filter = "V" };      Spacer(Modifier.width(5.dp))
  SegChip("IFR",   filter=="I")     { filter = "I" }
} }

/**
 * An hourly list dialog whose loading and failure state belongs to the caller, through the two
 * MutableState parameters. Failure takes priority over loading, and a loaded list shows one row
 * per hour.
 */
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
                val list = hours
                when {
                    noData -> Text("Uurdata niet beschikbaar.", color = Col.muted2, fontSize = 13.sp)
                    list == null -> Text("Uurweer ophalen…", color = Col.muted2, fontSize = 13.sp)
                    else -> {
                        // Builds the current hour in the same "HH:00" form as the hour labels. For
                        // example, at 9:41 it gives "09:00", which can then be matched exactly
                        // against h.hhmm.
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
                                // The rain chance turns blue from 40% upward. A missing value
                                // leaves an empty cell of fixed width, so the wind column still
                                // lines up.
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
/**
 * Returns relative humidity as the ratio of the Magnus factors at dew point and at air
 * temperature, clamped to 0 to 100. For example, at 20 °C with a dew point of 10 °C: 2.007 / 3.819
 * = 0.525, which gives 53. Returns null if either input is missing.
 */
private fun relHum(t: Int?, td: Int?): Int? {
    if (t == null || td == null) return null
    val h = 100.0 * relHumEs(td.toDouble()) / relHumEs(t.toDouble())
    return h.roundToInt().coerceIn(0, 100)
}

/** Zon-op/-ondergang in lokale tijd; null als de zon niet op-/ondergaat. */
private fun sunTimes(lat: Double, lng: Double): Pair<String, String>? = try {
    // Uses today's day of the year and the zone offset in effect now, so the times are for today
    // at the given coordinates and in the device's zone.
    val cal = Calendar.getInstance()
    val n = cal.get(Calendar.DAY_OF_YEAR)
    val offsetMin = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
    // Returns the UTC hour of sunrise or sunset as a fraction in [0, 24). Rising uses an
    // approximate local time of 6:00 and setting uses 18:00.
    fun calc(rising: Boolean): Double {
        val lngHour = lng / 15.0
        val tt = n + ((if (rising) 6.0 else 18.0) - lngHour) / 24.0
        val m = 0.9856 * tt - 3.289
        val l = ((m + 1.916 * sin(Math.toRadians(m)) + 0.020 * sin(Math.toRadians(2 * m)) + 282.634 + 360) % 360)
        val ra = (Math.toDegrees(atan(0.91764 * tan(Math.toRadians(l)))) + 360) % 360
        // atan only returns angles between −90° and 90°. This puts the right ascension in the same
        // 90° quadrant as the sun's true longitude before it is converted to hours.
        val lq = floor(l / 90.0) * 90.0; val ra90 = floor(ra / 90.0) * 90.0
        val raH = (ra + (lq - ra90)) / 15.0
        val sinDec = 0.39782 * sin(Math.toRadians(l))
        val cosDec = cos(asin(sinDec))
        // Uses a zenith of 90.833°, which is the sun's upper edge at the horizon including
        // refraction. When cosH falls outside −1 to 1, the sun stays above or below the horizon
        // all day.
        val cosH = (cos(Math.toRadians(90.833)) - sinDec * sin(Math.toRadians(lat))) / (cosDec * cos(Math.toRadians(lat)))
        // In that case require throws, the catch below turns it into null, and the daylight row is
        // skipped.
        require(cosH in -1.0..1.0)
        val h = (if (rising) 360.0 - Math.toDegrees(acos(cosH)) else Math.toDegrees(acos(cosH))) / 15.0
        val t = h + raH - 0.06571 * tt - 6.622
        return ((t - lngHour) % 24.0).let { if (it < 0) it + 24.0 else it }
    }
    fun fmt(h: Double): String {
        val mins = (h * 60).roundToInt()
        // Shifts the UTC minutes by the zone offset and wraps the result into one day. For
        // example, 23.5 h at +120 min gives 1530 % 1440 = 90, shown as "1:30". With a −300 min
        // offset, 60 − 300 = −240 becomes 1200, shown as "20:00".
        val lm = ((mins + offsetMin) % 1440 + 1440) % 1440
        return "%d:%02d".format(lm / 60, lm % 60)
    }
    fmt(calc(true)) to fmt(calc(false))
} catch (_: Exception) { null }

/**
 * Formats a timestamp with Dutch month and weekday names. The default is the device zone with the
 * suffix " LT"; with utc it is UTC with the suffix "Z". Passing suffix = false leaves the suffix
 * out, and a null timestamp gives null. A new formatter is made on every call.
 */
private fun avTime(ts: Long?, utc: Boolean, pattern: String = "HH:mm", suffix: Boolean = true): String? = ts?.let {
    val f = SimpleDateFormat(pattern, Locale("nl"))
    if (utc) f.timeZone = TimeZone.getTimeZone("UTC")
    f.format(Date(it)) + if (!suffix) "" else if (utc) "Z" else " LT"
}

// ── METAR-teksten en de uurgrafiek ──
/** Kop van een station; [uk] zet de ICAO-code voorop, zoals in Britse luchtvaartpublicaties. */
internal fun metarTitle(m: Metar, uk: Boolean): String = if (uk) "${m.icao} ${m.name}" else "${m.name} (${m.icao})"

/** De kern van het ruwe bericht: zonder kop, station, tijd, RMK en trend. */
internal fun metarShort(m: Metar): String = m.raw.trim().split(Regex("\\s+"))
    .dropWhile { it == "METAR" || it == "SPECI" || it == "COR" }.drop(2)
    .takeWhile { it != "RMK" && it != "NOSIG" && it != "TEMPO" && it != "BECMG" }.joinToString(" ")

/** "waarneming 14:25 LT · 12 min geleden"; zonder tijd (0) alleen "tijd onbekend". */
internal fun metarAgo(obs: Long, utc: Boolean): String {
    // Zero or a negative value counts as no observation time.
    if (obs <= 0L) return "tijd onbekend"
    // Clamped at zero, so a timestamp slightly in the future reads "0 min geleden", not a negative
    // number.
    val min = ((System.currentTimeMillis() - obs) / 60_000).coerceAtLeast(0)
    // From one hour upward, the age is split into hours and minutes. For example, 130 min becomes
    // "2 u 10 min geleden".
    return "waarneming ${avTime(obs, utc)} · " + if (min < 60) "$min min geleden" else "${min / 60} u ${min % 60} min geleden"
}

/** Tijd van uitgifte uit een TAF-tekst ("TAF EHLE 161100Z …" → "11:00Z"); leeg als er geen is. */
internal fun extractTimeZ(t: String): String =
    Regex("\\b\\d{2}(\\d{2})(\\d{2})Z\\b").find(t)?.destructured?.let { (h, m) -> "$h:${m}Z" } ?: ""

/** Temperatuurlijn met regenkans als staven en elke drie uur een tijd, voor het uurverloop. */
@Composable
internal fun DrawHourChart(hours: List<WxHour>, modifier: Modifier) {
    // An empty list returns early. Otherwise minOf and maxOf would throw on it.
    if (hours.isEmpty()) { Text("Geen uurdata voor deze dag.", color = Col.muted2, fontSize = 13.sp); return }
    val lo = hours.minOf { it.temp }; val hi = hours.maxOf { it.temp }
    // The range is at least 1 degree, so when all hours have the same temperature there is no
    // division by zero and the line sits flat at the 0.55 height.
    val span = (hi - lo).coerceAtLeast(1).toFloat()
    Column(modifier) {
        Text("${lo}° – ${hi}°", color = Col.muted, fontSize = 12.sp)
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            // Each hour gets an equal column. For example, 24 hours across 480 px gives 20 px per
            // hour, and its rain bar starts 4 px into the column and is 12 px wide.
            val step = size.width / hours.size
            hours.forEachIndexed { i, h ->
                h.rainPct?.let { p ->
                    val bh = size.height * 0.4f * p / 100f
                    drawRect(Col.blue.copy(alpha = 0.35f), Offset(i * step + step * 0.2f, size.height - bh), Size(step * 0.6f, bh))
                }
            }
            // The lowest temperature maps to 55% of the canvas height and the highest to 5%, so
            // the line stays above most of the rain bars.
            val y = { t: Int -> size.height * 0.55f - (t - lo) / span * size.height * 0.5f }
            for (i in 0 until hours.size - 1) {
                // Each segment joins the centres of neighbouring columns, so there are size − 1
                // segments, and a single hour draws only its dot.
                drawLine(Col.amber, Offset((i + 0.5f) * step, y(hours[i].temp)), Offset((i + 1.5f) * step, y(hours[i + 1].temp)), 2.dp.toPx())
            }
            hours.forEachIndexed { i, h -> drawCircle(Col.amber, 2.5.dp.toPx(), Offset((i + 0.5f) * step, y(h.temp))) }
        }
        // Each label cell has weight 1, matching the canvas columns. Only every third hour,
        // counting from the first entry, shows its hour and temperature, so the labels do not
        // overlap.
        Row(Modifier.fillMaxWidth()) {
            hours.forEachIndexed { i, h ->
                Text(if (i % 3 == 0) "${h.hhmm.take(2)}\n${h.temp}°" else "", Modifier.weight(1f), color = Col.muted2, fontSize = 9.sp,
                    textAlign = TextAlign.Center, lineHeight = 11.sp)
            }
        }
    }
}
