/*
 * Turns a snapshot of entity states (entity id to state string) plus an optional price forecast
 * into an ordered list of Advice cards for the dashboard, with adviceKindIcon mapping each card's
 * kind to an icon. adviceFor reads the states once, then derives shared flags: cheap or expensive
 * now, the cheapest forecast window, the net grid flow and the battery state. Many later rules
 * reuse these flags. Each rule appends to one of three buckets. The buckets are concatenated at
 * the end so urgent cards come first, and an empty result becomes a single all-clear card.
 * maxBattTemp feeds the battery temperature rule.
 */
package nl.quaveno.dashboardnative.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/* ------------------------------------------------------------------
 * Energie-advieskaartjes — deterministische regelmotor:
 * pure functie van state → soorten kaartjes.
 * ------------------------------------------------------------------ */

fun adviceKindIcon(kind: String): ImageVector = when (kind) {
    "alert" -> Icons.Rounded.Error
    "warn" -> Icons.Rounded.Warning
    "good" -> Icons.Rounded.CheckCircle
    else -> Icons.Rounded.Info
}

/** Maximale accu-celtemperatuur (main + 4 pakken), voor de temp-adviesregel. */
fun maxBattTemp(s: Map<String, String>): Float? =
    listOf(
        "sensor.indevolt_cms_sf2000_main_temperature",
        "sensor.indevolt_cms_sf2000_battery_pack_2_temperature",
        "sensor.indevolt_cms_sf2000_battery_pack_3_temperature",
        "sensor.indevolt_cms_sf2000_battery_pack_4_temperature",
        "sensor.indevolt_cms_sf2000_battery_pack_5_temperature",
    ).mapNotNull { fnum(s, it) }.filter { it > 0f }.maxOrNull()

/**
 * Formats epoch millis as two-digit hour:minute in the device's default time zone; Locale.US keeps
 * the digits ASCII regardless of the system locale.
 */
private fun hhmm(t: Long): String {
    val c = Calendar.getInstance().apply { timeInMillis = t }
    return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
}

/**
 * Energie-adviesregels. [fc] = dagprijsprognose (tijdstip, prijs, niveau)
 * voor goedkoopste-venster-planning.
 */
fun adviceFor(
    s: Map<String, String>,
    fc: List<Triple<Long, Float, String>> = emptyList(),
): List<Advice> {
    // First bucket: mostly alerts, but the doorbell info card and the person-while-away warning
    // also go here so they lead the list.
    val out = mutableListOf<Advice>()
    // Info cards plus the 'good' heat-pump card; these land last.
    val calm = mutableListOf<Advice>()  // info, onderaan
    val act = mutableListOf<Advice>()   // warn/good, na de alerts
    val smoke = anyOn(s, SMOKE)
    val co = anyOn(s, CO)
    val person = anyOn(s, PERSON)
    val motion = anyOn(s, MOTION)
    val doorbell = s["binary_sensor.g4_doorbell_doorbell"] == "on"
    // Only compared against 0 below, so any positive count counts as someone home.
    val home = homeCount(s)

    if (smoke) out += Advice("Rook gedetecteerd!", "Een rookmelder is afgegaan. Controleer direct.", "alert")
    if (co) out += Advice("CO-alarm!", "Koolmonoxide gedetecteerd. Ventileer en controleer direct.", "alert")
    if (doorbell) out += Advice("Er wordt aangebeld", "Iemand staat aan de voordeur.", "info")
    // Only one camera card is ever added. A person while nobody is home is a top warning, a person
    // with someone home is calm info, and plain motion is reported only when no person is seen and
    // nobody is home.
    if (person && home == 0) {
        out += Advice(
            "Persoon in beeld — niemand thuis",
            "Een camera ziet een persoon terwijl er niemand thuis is. Bekijk de beelden.",
            "warn",
        )
    } else if (person) {
        calm += Advice("Persoon in beeld", "Een camera detecteert een persoon.", "info")
    } else if (motion && home == 0) {
        calm += Advice("Beweging buiten", "Beweging gedetecteerd terwijl niemand thuis is.", "info")
    }

    val tariff = fnum(s, "sensor.zonneplan_current_quarter_hourly_electricity_tariff")
    val tip = s["sensor.zonneplan_status_tip"] ?: ""
    val accuPct = pct(s, "sensor.indevolt_cms_sf2000_battery_soc")
    val solar = fnum(s, "sensor.solax_solar_panel") ?: 0f
    // Positive means buying from the grid, negative means feeding back. Example: consumption 500
    // and production 1200 give -700, which triggers the surplus card below.
    val netto = (fnum(s, "sensor.zonneplan_p1_electricity_consumption") ?: 0f) -
        (fnum(s, "sensor.zonneplan_p1_electricity_production") ?: 0f)
    // A missing state counts as "static", so neither accuLaadt nor accuOntlaadt is true.
    val accuState = s["sensor.indevolt_cms_sf2000_battery_charge_discharge_state"] ?: "static"
    val accuLaadt = accuState == "charging"
    val accuOntlaadt = accuState == "discharging"
    val gridCharge = s["switch.indevolt_cms_sf2000_allow_grid_charging"] == "on"
    val nibeOffset = fnum(s, "sensor.f1255_6_r_pc_heating_offset_smart_price_adaption") // positief goedkoop, negatief duur
    val standby = fnum(s, "sensor.all_standby_power") ?: 0f

    // ── Prijsprognose: goedkoopste venster + relatieve duur ──
    // Condities combineren prijsniveau met een drempel t.o.v. minimum/gemiddelde.
    val fMin = fc.minOfOrNull { it.second }
    val fMax = fc.maxOfOrNull { it.second }
    val fAvg = fc.takeIf { it.isNotEmpty() }?.let { it.map { e -> e.second }.average().toFloat() }
    val nu = fc.firstOrNull()
    val nowLevel = nu?.third ?: ""
    // The first forecast entry stands for the current slot; the live tariff takes priority over
    // its price when present.
    val nowPrice = tariff ?: nu?.second
    // zonder prognose valt de regel terug op de Zonneplan-tip
    val isGoedkoop = (nowLevel == "low" && fMin != null && nowPrice != null && nowPrice <= fMin + 0.02f) ||
        (fc.isEmpty() && Regex("goedkoop|laag", RegexOption.IGNORE_CASE).containsMatchIn(tip))
    // Cheap (the line above) needs level "low" and a price within 0.02 of the forecast minimum;
    // for example, a minimum of 0.18 allows up to 0.20. Expensive needs level "high" alone, or a
    // price at least 20% above the average; for example, an average of 0.25 gives a threshold of
    // 0.30. The status-tip regexes apply only when the forecast is empty.
    val isDuur = nowLevel == "high" ||
        (fAvg != null && nowPrice != null && nowPrice >= fAvg * 1.2f) ||
        (fc.isEmpty() && Regex("duur|hoog", RegexOption.IGNORE_CASE).containsMatchIn(tip))
    // The step size is the gap between the first two entries, at least 1 ms; with fewer than two
    // entries, one hour is assumed.
    val stapMs = if (fc.size >= 2) (fc[1].first - fc[0].first).coerceAtLeast(1L) else 3600_000L
    // Number of entries spanning three hours, clamped to the forecast length. 15-minute steps give
    // 12 and hourly steps give 3. With only 2 hourly entries, 3 is clamped to 2.
    val winStappen = (3 * 3600_000L / stapMs).toInt().coerceIn(1, fc.size.coerceAtLeast(1))
    var beste = -1; var besteSom = Float.MAX_VALUE
    // With an empty forecast, winStappen is 1 and the size is 0, so the search is skipped and
    // beste stays -1.
    if (fc.size >= winStappen) {
        for (i in 0..(fc.size - winStappen)) {
            val som = (0 until winStappen).sumOf { fc[i + it].second.toDouble() }.toFloat()
            // Brute-force sliding sum; the strict < keeps the earliest window when sums tie.
            if (som < besteSom) { besteSom = som; beste = i }
        }
    }
    val winGem = if (beste >= 0) besteSom / winStappen else 0f
    // Empty strings mean "no window"; later text checks winVan.isNotEmpty() before mentioning it.
    val winVan = if (beste >= 0) hhmm(fc[beste].first) else ""
    // The end time is the timestamp just after the window. When the window reaches the end of the
    // forecast, it is the last entry plus one step.
    val winTot = if (beste >= 0) hhmm(fc.getOrNull(beste + winStappen)?.first ?: (fc.last().first + stapMs)) else ""

    // ── Prijsniveau ──
    if (isGoedkoop && nowPrice != null) {
        // Cheap is checked before expensive, so at most one price-level card appears.
        act += Advice("Stroom is nu goedkoop", "${nowPrice.eur(3)}/kWh — goed moment voor wasmachine, vaatwasser of auto laden.", "good")
    } else if (isDuur && nowPrice != null) {
        val later = if (winVan.isNotEmpty()) " Stel groot verbruik uit tot ±$winVan." else " Stel groot verbruik uit."
        act += Advice("Stroom is nu prijzig", "${nowPrice.eur(3)}/kWh.$later", "warn")
    }
    // beste > 0 suppresses the card when the cheapest window starts at the current slot, and a
    // spread under 0.05 makes planning pointless.
    if (beste > 0 && fMax != null && fMin != null && fMax - fMin > 0.05f) {
        calm += Advice("Goedkoopst: $winVan–$winTot", "Gem. ${winGem.eur(3)}/kWh. Plan hier het laden of zware apparaten.", "info")
    }

    // ── Zon & batterij ──
    if (netto < -600f) {
        // A surplus above 600 wins over the "plenty of sun" card; that card needs over 2000 from
        // the panels and a battery below 95%.
        act += Advice("Zonne-overschot", "Je levert ${(-netto).kw()} terug. Zet nu de vaatwasser of wasmachine aan — eigen zon is meer waard dan teruglevering.", "good")
    } else if (solar > 2_000f && accuPct < 95) {
        act += Advice(
            "Volop zon",
            "${solar.kw()} opwek" + (if (accuLaadt) ", accu vult zich met eigen zon ($accuPct%)" else "") + ".",
            "good",
        )
    }
    // Discharge advice needs an expensive tariff, more than 15% charge and a battery that is not
    // already charging; the else branch praises charging only while it is cheap.
    if (isDuur && accuPct > 15 && !accuLaadt) {
        calm += Advice("Laat de accu het doen", "Stroom is duur, accu zit op $accuPct%. Laat 'm het huis voeden i.p.v. het net.", "info")
    } else if (isGoedkoop && accuPct < 80 && accuLaadt) {
        act += Advice("Accu laadt slim bij", "Goedkope stroom én de accu laadt naar $accuPct%. Klaar voor de avondpiek.", "good")
    }

    // ── Smart accu optimalisatie ──
    if (netto > 300f && accuPct > 20 && !accuLaadt && !accuOntlaadt) {
        // Grid import over 300 while the battery sits idle above 20% suggests letting it
        // discharge.
        act += Advice(
            "Net inkoop terwijl accu kan helpen",
            "Je koopt ${netto.kw()} van het net terwijl de accu op $accuPct% staat. Laat de accu ontladen om netinkoop te vermijden.",
            "warn",
        )
    }
    // Covers feed-in from 200 through 600; above 600 the surplus card fires instead, so the two
    // never overlap.
    if (netto < -200f && netto >= -600f && accuPct < 95) {
        calm += Advice(
            "Teruglevering terwijl accu niet vol is",
            "Je levert ${(-netto).kw()} terug terwijl de accu nog niet vol is. Overweeg de accu nu te laden met je eigen zon.",
            "info",
        )
    }
    // Independent of the battery's current state; only the switch and the expensive flag matter.
    if (gridCharge && isDuur) {
        act += Advice(
            "Grid laden tijdens duur tarief",
            "'Laden vanaf net' staat aan terwijl stroom duur is. Zet het uit om dure stroom te vermijden.",
            "warn",
        )
    }

    // ── Huisgezondheid ──
    if (standby > 150f) {
        // Treating standby as watts, multiplying by 8.76 gives kWh per year (8760 h / 1000). For
        // example, 200 W gives 1752 kWh.
        calm += Advice(
            "Hoog sluimerverbruik",
            "Sluimerverbruik is ${standby.kw()} — ±${(standby * 8.76f).roundToInt()} kWh/jaar. Schakel onnodige apparaten/stekkers uit.",
            "info",
        )
    }

    // ── Veiligheid temperatuur ──
    val battMax = maxBattTemp(s)
    // Only the highest threshold reached adds a card: 50 °C and up is an alert, 45 °C a warning,
    // 40 °C info.
    when {
        battMax != null && battMax >= 50f -> out += Advice(
            "Thuisaccu te heet",
            "Celtemperatuur ${battMax.roundToInt()}°C — boven 50°C. Beperk laden/ontladen direct en zorg voor koeling.",
            "alert",
        )
        battMax != null && battMax >= 45f -> act += Advice(
            "Accu wordt warm",
            "Celtemperatuur ${battMax.roundToInt()}°C — boven 45°C. Houd in de gaten.",
            "warn",
        )
        battMax != null && battMax >= 40f -> calm += Advice(
            "Accu loopt op in temperatuur",
            "Celtemperatuur ${battMax.roundToInt()}°C — boven 40°C neemt slijtage toe. Beperk zwaar laden/ontladen.",
            "info",
        )
    }
    // The shed holds the home battery, so its thresholds escalate the same way: 45 °C goes to the
    // alerts and 40 °C to the warnings.
    val shed = fnum(s, "sensor.temp_schuurtje_temperature")
    when {
        shed != null && shed >= 45f -> out += Advice(
            "Schuur erg heet",
            "Schuurtemperatuur ${shed.roundToInt()}°C. De thuisaccu staat hier — zorg voor ventilatie/koeling.",
            "alert",
        )
        shed != null && shed >= 40f -> act += Advice(
            "Schuur wordt heet",
            "Schuurtemperatuur ${shed.roundToInt()}°C — boven 40°C. Houd de accu-temperatuur in de gaten.",
            "warn",
        )
    }
    // ── Accu bijna leeg ──
    if (accuPct < 15)
        // Fires below 15%, where the discharge advice above (which needs more than 15%) no longer
        // applies.
        act += Advice("Accu bijna leeg", "Thuisaccu op $accuPct%.", "warn")

    // ── Nibe (warmtepomp) ── offset < 0 = duur tarief → warmtepomp matigt
    if (nibeOffset != null && nibeOffset < 0) {
        // An offset of exactly 0 or a missing sensor produces no heat-pump card.
        calm += Advice(
            "Warmtepomp matigt verwarmen",
            "De Nibe verlaagt nu de verwarming (offset ${nibeOffset.roundToInt()}) omdat stroom duurder is — prijssturing actief.",
            "info",
        )
    } else if (nibeOffset != null && nibeOffset > 0) {
        calm += Advice("Warmtepomp stookt voor", "De Nibe verwarmt nu extra (offset +${nibeOffset.roundToInt()}) omdat stroom goedkoop is.", "good")
    }

    // ── Volvo laden ──
    val volvPct = pct(s, "sensor.volvo_v60_battery")
    val volvPower = fnum(s, "sensor.volvo_v60_charging_power") ?: 0f
    val chargeState = s["sensor.volvo_v60_charging_status"] ?: ""
    val plugState = s["sensor.volvo_v60_charging_connection_status"] ?: ""
    // A missing range shows as 0 km in the "full" text.
    val dist = fnum(s, "sensor.volvo_v60_distance_to_empty_battery")?.roundToInt() ?: 0
    // A power draw under 50 is treated as not charging. The "full" case wins over "almost empty",
    // and the low card names the cheapest window when one exists.
    when {
        chargeState == "done" && plugState == "connected" && volvPower < 50f ->
            calm += Advice("Volvo is vol", "$volvPct% ($dist km). Stekker kan eruit.", "info")
        volvPct < 30 && volvPower < 50f ->
            act += Advice("Volvo bijna leeg", "Nog $volvPct%. Laad in het goedkoopste venster" + (if (winVan.isNotEmpty()) " ($winVan–$winTot)" else "") + ".", "warn")
    }

    // ── Volvo: de auto zou op slot moeten staan ──
    val volvoSlot = s["lock.volvo_v60_lock"]
    // An absent lock entity adds nothing; any other state than "locked", including unknown states,
    // raises an alert.
    if (volvoSlot != null && volvoSlot != "locked")
        out += Advice("Volvo niet op slot", "De auto staat van het slot. Controleer of dat klopt.", "alert")

    // ── Laadpaal ──
    val charging = fiveState(s)
    // fiveState supplies whether a car is charging, which car is plugged in (null falls back to a
    // generic label) and the power.
    if (charging.charging) {
        // The severity follows the same cheap/expensive order as the message text below it.
        val sev = when {
            isGoedkoop -> "good"; isDuur -> "warn"; else -> "info"
        }
        act += Advice(
            "${charging.plugged ?: "Onbekende auto"} laadt aan de laadpaal",
            "Met ${charging.powerW.kw()}" + when {
                isGoedkoop -> " tijdens goedkope stroom — top getimed."
                isDuur -> ". Stroom is duur; overweeg te pauzeren."
                else -> "."
            },
            sev,
        )
    }

    // ── Buiten / sproeiers ──
    val rain = fnum(s, "sensor.buienalarm_precipitation") ?: 0f
    val rainFc = fnum(s, "sensor.buienalarm_precipitation_forecast_total") ?: 0f
    // Falls back to the outdoor motion sensor's temperature; if both are missing, temp stays null.
    val temp = fnum(s, "sensor.buienalarm_temperature") ?: fnum(s, "sensor.hue_outdoor_motion_sensor_1_temperature")
    val uv = fnum(s, "sensor.current_uv_index") ?: 0f
    val uvLevel = s["sensor.current_uv_level"] ?: ""
    val pomp = s["switch.smart_plug_2_socket_1"] == "on"
    // A valve that is still opening already counts as open.
    val kleppen = listOf("valve.sproeier_voor", "valve.sproeiers_achter", "valve.borders").any {
        s[it] == "open" || s[it] == "opening"
    }
    val lichtSen = fnum(s, "sensor.hue_outdoor_motion_sensor_1_light_level")
    val lichtTuin = s["light.achtertuin"] == "on"

    // Only the first match is added: current rain beats forecast rain. A missing temperature
    // counts as 0, so the watering advice then never fires.
    when {
        rain > 0.1f -> calm += Advice("Het regent nu", "Er valt ${rain.fmt1()} mm/u. Extra bewatering is niet nodig.", "info")
        rainFc >= 2f -> calm += Advice("Regen op komst", "Er wordt ~${rainFc.fmt1()} mm verwacht. Sla bewatering vandaag over en bespaar water.", "info")
        (temp ?: 0f) >= 22f && rainFc < 1f ->
            act += Advice("Droog & warm — sproeien aangeraden", "${(temp ?: 0f).roundToInt()}° en nauwelijks regen. Sproei het best na 20:00, dan verdampt het minst.", "warn")
    }
    // Dubbele noodzaak → bovenaan.
    if (kleppen && !pomp) {
        out += Advice("Klep open zonder pomp", "Er staat een sproeiklep open terwijl de waterpomp uit is — er komt geen water. Zet de pomp aan.", "alert")
    }
    // The valve and pump rules exclude each other: at most one fires.
    if (pomp && !kleppen) {
        act += Advice("Pomp draait zonder klep", "De waterpomp staat aan maar alle kleppen zijn dicht. Zet de pomp uit om slijtage te voorkomen.", "warn")
    }
    // UV of 6 and up is a warning, 3 up to 6 is info, and below 3 adds nothing.
    if (uv >= 6f) {
        act += Advice("Hoge UV-index", "UV ${uv.fmt1()} ($uvLevel). Vermijd felle zon tussen 12:00–15:00 en smeer in bij tuinwerk.", "warn")
    } else if (uv >= 3f) {
        calm += Advice("Matige UV", "UV ${uv.fmt1()} ($uvLevel). Bescherming aangeraden bij langer buiten zijn.", "info")
    }
    // This uses rain > 0 rather than 0.1, so light drizzle can trigger the mowing card without the
    // "raining now" card.
    if (rainFc >= 1f || rain > 0f) {
        calm += Advice("Maaien beter uitstellen", "Nat gras geeft een rommelige snede en verstopt de maaier. Wacht tot het droog is.", "info")
    }
    // A missing light sensor reading skips this card.
    if (lichtSen != null && lichtSen < 40f && !lichtTuin) {
        calm += Advice("Het wordt donker", "De lichtsterkte buiten zakt. Overweeg de tuinverlichting aan te zetten.", "info")
    }

    // Buckets keep insertion order inside each group; the all-clear card appears only when no rule
    // fired.
    return (out + act + calm).ifEmpty {
        listOf(Advice("Alles loopt soepel", "Geen acties nodig — prijzen gemiddeld, huis draait netjes.", "good"))
    }
}
