package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import nl.quaveno.dashboardnative.DashViewModel
import nl.quaveno.dashboardnative.Metar
import nl.quaveno.dashboardnative.Notam
import nl.quaveno.dashboardnative.TafDecoded

@Composable
private fun MetarDetail(model: DashViewModel, m: Metar, utc: Boolean) {
    // TAF en NOTAM's per station laden (keyed op de ICAO-code).
    var taf by remember(m.icao) { mutableStateOf<TafDecoded?>(null) }
    // A null taf alone cannot tell "still loading" apart from "no TAF exists". This flag is set on
    // the callback so the two messages differ.
    var tafLoaded by remember(m.icao) { mutableStateOf(false) }
    // Null means still loading and an empty list means none were found. The NOTAM section relies
    // on that difference.
    var notams by remember(m.icao) { mutableStateOf<List<Notam>?>(null) }
    // Keyed on the ICAO code, so switching station resets the filter and both fetched results, and
    // the effect below refetches.
    val filterState = remember(m.icao) { mutableStateOf("alles") }
    LaunchedEffect(m.icao) {
        model.fetchTaf(m.icao) { t -> taf = t; tafLoaded = true }
        model.fetchNotams(m.icao) { l -> notams = l }
    }
    Column(Modifier.fillMaxWidth()) {
        MSection("METAR") { metarSectionBody(m) }
        MRow("Uitgegeven", (avTime(m.issuedAt, utc) ?: "--") + (m.ageMin?.let { ", $it min geleden" } ?: ""))
        MRow("Wind", m.windTxt + (m.gust?.let { ", stoten $it kt" } ?: "") + (m.varWind?.let { ",\n$it" } ?: ""))
        MRow("Bewolking", m.cloudTxt)
        // The label already says "Zicht", so the prefix is stripped from the value.
        if (m.visTxt.isNotBlank()) MRow("Zicht", m.visTxt.removePrefix("Zicht "))
        MRow("Temperatuur", (m.temp?.let { "$it °C" } ?: "--") + (m.dewp?.let { ", dauwpunt $it °C" } ?: ""))
        relHum(m.temp, m.dewp)?.let { MRow("Vochtigheid", "$it %") }
        m.altim?.let { MRow("QNH", "$it hPa") }
        // Drukhoogte uit QNH en veldhoogte; dichtheidshoogte daarnaast uit het verschil met de
        // ISA-temperatuur op veldhoogte. Alleen getoond als de benodigde gegevens er zijn.
        m.altim?.let { q ->
            m.elevFt?.let { f ->
                val pa = (f + (1013.25 - q) * 27.3).roundToInt()
                // Example: field 100 ft with QNH 1003 gives 100 + 10.25 × 27.3 ≈ 380 ft, shown as
                // "280 ft boven veld". A QNH above 1013.25 puts it below the field.
                MRow("Drukhoogte", "$pa ft (${Math.abs(pa - f)} ft ${if (pa >= f) "boven" else "onder"} veld)")
                // The ISA temperature falls about 1.98 °C per 1000 ft. At 100 ft and 25 °C that
                // gives 14.8 °C ISA, and da ≈ 380 + 10.2 × 118.8 ≈ 1592 ft.
                m.temp?.let { t ->
                    val isaTemp = 15.0 - f * 1.9812 / 1000.0
                    val da = (pa + (t - isaTemp) * 118.8).roundToInt()
                    MRow("Dichtheidshoogte", "$da ft (${Math.abs(da - f)} ft ${if (da >= f) "boven" else "onder"} veld)")
                }
            }
        }
        // Zonsopkomst/-ondergang op de locatie, als de stationscoördinaten bekend zijn.
        if (m.lat != null && m.lon != null) sunTimes(m.lat, m.lon)?.let { (sr, ss) -> MRow("Daglicht", "op $sr, onder $ss LT") }
        MRow("Bron", "NOAA / aviationweather.gov")
        Text(m.raw, color = Col.muted2, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
            lineHeight = 14.sp, modifier = Modifier.padding(top = 6.dp))

        MSection("TAF")
        // Local copies of the delegated state let the null checks in the branches below
        // smart-cast.
        val decoded = taf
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
                    // Blank fields are dropped so a period shows no empty lines.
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
        // Only "V" and "I" narrow the list. Any other value, such as "alles", shows everything. A
        // NOTAM whose traffic holds both letters passes either filter.
        val shown = notamList?.filter {
            when (filter) { "V" -> it.traffic.contains("V"); "I" -> it.traffic.contains("I"); else -> true }
        }
        // The count is of the filtered list and is left off while loading.
        MSection("NOTAM" + (if (shown != null) " · ${shown.size}" else "")) { notamSectionBody(filterState) }
        when {
            notamList == null -> Text("NOTAM's ophalen…", color = Col.muted2, fontSize = 12.sp)
            // notamList is non-null here, so an empty result means either nothing was returned or
            // the filter removed everything.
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
                        if (n.traffic.contains("I")) Text("IFR", color = Col.bg, fontSize = 9.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(start = 4.dp).clip(RoundedCornerShape(4.dp))
                                .background(Col.blue).padding(horizontal = 5.dp, vertical = 1.dp))
                        if (n.traffic.contains("V")) Text("VFR", color = Col.bg, fontSize = 9.sp,
                            fontWeight = FontWeight.ExtraBold,
                            modifier = Modifier.padding(start = 4.dp).clip(RoundedCornerShape(4.dp))
                                .background(Col.green).padding(horizontal = 5.dp, vertical = 1.dp))
                    }
                    // Either time may be missing, so the text can start with " tot " or be only "
                    // (geschat)". The block is skipped when the text is blank.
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
