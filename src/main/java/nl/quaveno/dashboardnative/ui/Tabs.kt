/*
 * Draws four dashboard tabs from `s`, a map from entity id to state string, plus flows from the
 * view model that are collected with `collectAsState` so each tab redraws when they change. Taps
 * become `vm.callService(domain, service, body)` calls whose JSON body always carries `entity_id`.
 * The service domain is taken from the text before the first dot of the entity id. Tab-local
 * choices, such as open dialogs, cost period and the cumulative switch, live only in `remember`
 * state. Values that are missing show as "--" rather than failing.
 */
package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.ElectricalServices
import androidx.compose.material.icons.rounded.PowerSettingsNew
import androidx.compose.material.icons.rounded.Thermostat
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import nl.quaveno.dashboardnative.DashViewModel
import org.json.JSONObject

/**
 * Builds a fresh JSON object holding only `entity_id`. Because `put` returns the same object,
 * callers can chain extra fields onto it, as the ventilation buttons do with `option`.
 */
private fun entity(eid: String) = JSONObject().put("entity_id", eid)

/** Een naam met een aan/uit-schakelaar die [domain].turn_on / turn_off aanroept. */
@Composable
private fun SwitchRow(vm: DashViewModel, s: Map<String, String>, label: String, eid: String, domain: String = eid.substringBefore('.')) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Col.muted, fontSize = 15.sp)
        // The switch shows on only when the state is exactly "on", so "unavailable" or a missing
        // entity shows off. Tapping does not flip any local state; the switch moves only when `s`
        // later reports the new state.
        Switch(s[eid] == "on", { vm.callService(domain, if (it) "turn_on" else "turn_off", entity(eid)) })
    }
    // A divider follows every row, including the last row in a card.
    Divider()
}

/** Een naam, de toestand en twee knoppen (open/dicht) voor kleppen en rolluiken. */
@Composable
private fun OpenCloseRow(vm: DashViewModel, s: Map<String, String>, label: String, eid: String) {
    // The domain is the entity prefix, and both service names are built from it. For example,
    // "valve.borders" calls `valve.open_valve` and `valve.close_valve`, and a "cover." entity
    // would call `open_cover` and `close_cover`.
    val domain = eid.substringBefore('.')
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Col.muted, fontSize = 14.sp)
        // "open" and "closed" are shown in Dutch; any other state is shown as it stands, and "--"
        // is shown when the entity is absent.
        Text(if (s[eid] == "open") "open" else if (s[eid] == "closed") "dicht" else s[eid] ?: "--", color = Col.text, fontSize = 13.sp)
        Btn("Open", { vm.callService(domain, "open_$domain", entity(eid)) }, Col.green, Modifier.width(72.dp))
        Btn("Dicht", { vm.callService(domain, "close_$domain", entity(eid)) }, Col.red, Modifier.width(72.dp))
    }
}

/**
 * Any kind other than alert, warn or good, including an unknown one, falls back to blue.
 */
private fun kindColor(kind: String) = when (kind) { "alert" -> Col.red; "warn" -> Col.amber; "good" -> Col.green; else -> Col.blue }

@Composable
fun StartTab(vm: DashViewModel, s: Map<String, String>) {
    val prices by vm.priceForecast.collectAsState()
    // The flags only control the dialogs drawn at the end of the tab. `camera` holds the chosen
    // CAMS pair and is null while no dialog is open.
    var timeline by remember { mutableStateOf(false) }
    var camera by remember { mutableStateOf<Pair<String, String>?>(null) }
    WeatherCard(vm, s)
    SectionTitle("Advies")
    // Each advice item from `adviceFor`, built from the current states and the price forecast,
    // becomes one card whose icon colour comes from `kindColor`.
    adviceFor(s, prices).forEach { a ->
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(14.dp)).background(Col.bg2).padding(12.dp)) {
            Icon(adviceKindIcon(a.kind), a.kind, Modifier.size(20.dp), tint = kindColor(a.kind))
            Column(Modifier.padding(start = 10.dp)) {
                Text(a.title, color = Col.text, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(a.text, color = Col.muted, fontSize = 12.sp)
            }
        }
    }
    SectionTitle("Beveiliging")
    DCard {
        // `anyOn` is evaluated twice per row, once for the text and once for the colour. Both
        // calls read the same map, so the two always agree.
        InfoRow("Rookmelders", if (anyOn(s, SMOKE)) "ALARM" else "OK", if (anyOn(s, SMOKE)) Col.red else Col.green)
        InfoRow("CO-melder", if (anyOn(s, CO)) "ALARM" else "OK", if (anyOn(s, CO)) Col.red else Col.green)
        InfoRow("Deurbel", if (s["binary_sensor.g4_doorbell_doorbell"] == "on") "Er wordt aangebeld" else "Rustig")
        InfoRow("Persoon in beeld", if (anyOn(s, PERSON)) "Ja" else "Nee", if (anyOn(s, PERSON)) Col.amber else Col.text)
        InfoRow("Beweging", if (anyOn(s, MOTION)) "Ja" else "Nee")
        InfoRow("Thuis", "${homeCount(s)} van ${PEOPLE.size}")
    }
    SectionTitle("Camera's")
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
        CAMS.forEach { cam -> Btn(cam.second, { camera = cam }, Col.blue, Modifier.weight(1f)) }
    }
    SectionTitle("Afval")
    DCard {
        InfoRow("GFT", s["sensor.gft"] ?: "--")
        InfoRow("Papier", s["sensor.papier"] ?: "--")
        InfoRow("Rest+PMD", s["sensor.gad_rest_pmd"] ?: "--")
    }
    SectionTitle("Vakantiemodus")
    // The vacation switch is bound to an automation entity, so the derived domain makes it call
    // `automation.turn_on` or `automation.turn_off`.
    DCard { SwitchRow(vm, s, "Vakantiemodus", "automation.new_automation") }
    SectionTitle("Systeem-gezondheid")
    DCard {
        listOf("sensor.ai_heartbeat" to "Accu-AI", "sensor.vocht_heartbeat" to "Vocht-AI").forEach { (eid, label) ->
            val ageMin = s[eid]?.toLongOrNull()?.let { (System.currentTimeMillis() / 1000 - it) / 60 }
            // Green only for an age of 45 minutes or less; older ages and unreadable values show
            // red, and unreadable values also show "--".
            InfoRow(label, ageMin?.let { "$it min geleden" } ?: "--", if (ageMin != null && ageMin <= 45) Col.green else Col.red)
        }
    }
    Spacer(Modifier.height(12.dp))
    // Shows "--" when `outdoorTemp` finds no value. The history lookup uses whichever entity
    // `outdoorTempEid` picks.
    StatTile(Icons.Rounded.Thermostat, outdoorTemp(s)?.let(::gr) ?: "--", "Buiten", Col.cold,
        modifier = Modifier.fillMaxWidth(), historyEid = outdoorTempEid(s), unit = "°")
    Spacer(Modifier.height(12.dp))
    Btn("Tijdlijn van vandaag", { timeline = true }, Col.purple, Modifier.fillMaxWidth())
    Spacer(Modifier.height(20.dp))
    // Both dialogs get a close callback that resets their own state, which removes them from the
    // next composition.
    if (timeline) TimelineDialog(vm) { timeline = false }
    camera?.let { (eid, label) -> CameraDialog(vm, eid, label) { camera = null } }
}

@Composable
fun HuisTab(vm: DashViewModel, s: Map<String, String>) {
    val unifi by vm.unifi.collectAsState()
    val threats by vm.threats.collectAsState()
    SectionTitle("Verlichting")
    DCard { LIGHTS.forEach { (eid, label) -> SwitchRow(vm, s, label, eid) } }
    SectionTitle("Rolluiken")
    DCard { ROLLUIKEN.forEach { (eid, label) -> OpenCloseRow(vm, s, label, eid) } }
    SectionTitle("Ventilatie")
    DCard {
        val eid = "input_select.ventilation_mode"
        InfoRow("Stand", s[eid] ?: "--")
        // Button options come from the entity's "options" attribute array. When the attributes or
        // the array are missing, the range below is empty, so `opts!!` is never evaluated.
        val opts = vm.attributesOf(eid)?.optJSONArray("options")
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.spacedBy(6.dp)) {
            (0 until (opts?.length() ?: 0)).map { opts!!.getString(it) }.forEach { o ->
                Btn(o, { vm.callService("input_select", "select_option", entity(eid).put("option", o)) },
                    if (s[eid] == o) Col.blue else Col.muted, Modifier.weight(1f))
            }
        }
    }
    SectionTitle("Vocht-AI en warmtepomp")
    DCard {
        InfoRow("Vocht-AI", s["sensor.vocht_status"] ?: "--")
        val offset = "sensor.f1255_6_r_pc_heating_offset_smart_price_adaption"
        InfoRowHist("Prijsoffset warmtepomp", s[offset] ?: "--", offset, "", Col.hot)
    }
    SectionTitle("Netwerk & dreigingen")
    val u = unifi
    // Until the first network data arrives, a loading line is shown instead of the card.
    if (u == null) Text("Netwerk laden…", color = Col.muted2, fontSize = 13.sp)
    else DCard {
        InfoRow("Internet", if (u.wanOk) "OK · ${u.wanIp}" else "STORING", if (u.wanOk) Col.green else Col.red)
        if (u.isp.isNotBlank()) InfoRow("Provider", u.isp + (u.latency?.let { " · $it ms" } ?: ""))
        InfoRow("Apparaten", "${u.clientsActive} actief · ${u.clientsWifi} wifi · ${u.clientsLan} kabel")
        // The label is the gateway name. The value joins model and version while skipping blank
        // ones, and adds " · update" when an upgrade is flagged.
        InfoRow(u.gwName, listOfNotNull(u.gwModel.ifBlank { null }, u.gwVersion.ifBlank { null }).joinToString(" · ") +
            (if (u.gwUpgrade) " · update" else ""))
        // Metrics that are null are left out. Uptime is divided by 86 400 and truncated to whole
        // days, so 200 000 seconds shows "2 d up".
        InfoRow("Gateway", listOfNotNull(u.gwCpu?.let { "cpu $it%" }, u.gwMem?.let { "mem $it%" }, u.gwTemp?.let { "$it °C" },
            "${u.gwUptime / 86_400} d up").joinToString(" · "))
        InfoRow("Netwerk", "${u.aps} AP · ${u.switches} switch · ${u.offline} offline")
        // The traffic row appears only when both the receive and send rates are known.
        if (u.rxMbps != null && u.txMbps != null) InfoRow("Verkeer", "↓ ${fmt1(u.rxMbps)} · ↑ ${fmt1(u.txMbps)} Mbit/s")
    }
    Spacer(Modifier.height(8.dp))
    if (threats.isEmpty()) Text("Geen dreigingen gemeld.", color = Col.muted2, fontSize = 13.sp)
    // The formatter is created once per composition, not on each redraw. It uses Dutch month
    // names, and the threat `time` is passed to `Date` as epoch milliseconds.
    val fmt = remember { SimpleDateFormat("d MMM HH:mm", Locale("nl")) }
    threats.forEach { t ->
        Column(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(12.dp)).background(Col.bg2).padding(10.dp)) {
            // Severity "high" is shown in red; every other severity is shown in amber.
            Text(t.title, color = if (t.severity == "high") Col.red else Col.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("${fmt.format(Date(t.time))} · ${t.source} · ${t.severity}", color = Col.muted2, fontSize = 11.sp)
        }
    }
    Spacer(Modifier.height(20.dp))
}

@Composable
fun EnergieTab(vm: DashViewModel, s: Map<String, String>, settingsVersion: Int) {
    val prices by vm.priceForecast.collectAsState()
    val plan by vm.aiPlan.collectAsState()
    val ledger by vm.aiLedger.collectAsState()
    val days by vm.kosten.collectAsState()
    val unifi by vm.unifi.collectAsState()
    val actions by vm.actions.collectAsState()
    // `vm.settings` is read again only when `settingsVersion` changes, so the chart style and bar
    // width follow a saved change. Between versions, the value read first is kept.
    val settings = remember(settingsVersion) { vm.settings }
    var periode by remember { mutableStateOf(KostenPeriode.DAG) }
    var cum by remember { mutableStateOf(false) }
    SectionTitle("Thuisaccu")
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(9.dp)) {
        StatTile(Icons.Rounded.BatteryChargingFull, "${pct(s, "sensor.indevolt_cms_sf2000_battery_soc")}%", "Accu", Col.green,
            caption = s["sensor.indevolt_cms_sf2000_battery_charge_discharge_state"], modifier = Modifier.weight(1f),
            historyEid = "sensor.indevolt_cms_sf2000_battery_soc", unit = "%")
        StatTile(Icons.Rounded.Thermostat, maxBattTemp(s)?.let(::gr) ?: "--", "Celtemp. max", Col.hot, modifier = Modifier.weight(1f))
    }
    DCard { SwitchRow(vm, s, "Laden vanaf net", "switch.indevolt_cms_sf2000_allow_grid_charging") }
    SectionTitle("Zon en net")
    // Net power is consumption minus production, with a missing reading counted as 0. For example,
    // 0.4 minus 1.2 gives -0.8, which shows green; a positive result shows red.
    val net = (fnum(s, "sensor.zonneplan_p1_electricity_consumption") ?: 0f) - (fnum(s, "sensor.zonneplan_p1_electricity_production") ?: 0f)
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(9.dp)) {
        StatTile(Icons.Rounded.WbSunny, kw(fnum(s, "sensor.solax_solar_panel")), "Zon", Col.solar, modifier = Modifier.weight(1f),
            compact = true, historyEid = "sensor.solax_solar_panel", unit = " W")
        StatTile(Icons.Rounded.ElectricalServices, kw(net), "Net", if (net > 0) Col.red else Col.green, modifier = Modifier.weight(1f), compact = true)
        StatTile(Icons.Rounded.PowerSettingsNew, kw(fnum(s, "sensor.all_standby_power")), "Sluimer", Col.muted, modifier = Modifier.weight(1f),
            compact = true, historyEid = "sensor.all_standby_power", unit = " W")
    }
    SectionTitle("Stroomprijs")
    PriceChart(prices)
    SectionTitle("AI-modus")
    DCard {
        InfoRow("Status", s["sensor.ai_status"] ?: "--")
        InfoRow("Volgende", s["sensor.ai_next"] ?: "--")
        InfoRow("Vandaag verdiend", fnum(s, "sensor.ai_real_today")?.let { eurSigned(it) } ?: "--")
        InfoRow("Verwacht vandaag", fnum(s, "sensor.ai_profit_today")?.let { eurSigned(it) } ?: "--")
    }
    Spacer(Modifier.height(10.dp))
    // The plan chart takes the style and bar width from the settings read above.
    AiPlanChart(plan, settings.aiChartStyle, settings.aiChartBarWidthPercent)
    SectionTitle("Verwacht en werkelijk")
    AiLedgerChart(ledger)
    SectionTitle("Acties")
    if (actions.isEmpty()) Text("Nog geen acties gestart.", color = Col.muted2, fontSize = 12.sp)
    val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale("nl")) }
    // Only the first eight actions are listed, in the order the flow provides them.
    actions.take(8).forEach { a ->
        InfoRow("${fmt.format(Date(a.time))} ${a.label}", a.status + (if (a.detail.isNotBlank()) " · ${a.detail}" else ""),
            when (a.status) { "ok" -> Col.green; "fout" -> Col.red; else -> Col.muted })
    }
    SectionTitle("Energiekosten")
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
        KostenPeriode.entries.forEach { p ->
            Btn(p.name.lowercase(), { periode = p }, if (p == periode) Col.blue else Col.muted, Modifier.weight(1f))
        }
        Text("opgeteld", color = Col.muted, fontSize = 12.sp)
        Switch(cum, { cum = it })
    }
    Spacer(Modifier.height(8.dp))
    // The buckets and the caption both come from the same period and cumulative switch, so they
    // always describe the same view.
    EnergieKostenChart(kostenBuckets(days, periode, cum), cum)
    Text(kostenCaption(periode, cum), color = Col.muted2, fontSize = 10.sp, modifier = Modifier.padding(top = 4.dp))
    SectionTitle("Grootverbruikers")
    // The list is empty when no network data has arrived yet, which shows the placeholder text.
    val tops = unifi?.topClients.orEmpty()
    if (tops.isEmpty()) Text("Nog geen netwerkdata.", color = Col.muted2, fontSize = 12.sp)
    else DCard {
        // The largest client sets the scale, so its bar is full and the others are drawn in
        // proportion; 4 GB and 2 GB give 1.0 and 0.5. The floor of 0.01 keeps the division defined
        // when every value is 0.
        val max = tops.maxOf { it.gb }.coerceAtLeast(0.01f)
        tops.forEach { c ->
            InfoRow(c.name + if (c.wired) " (kabel)" else "", "${fmt1(c.gb)} GB")
            Bar(c.gb / max, if (c.wired) Col.teal else Col.blue)
        }
    }
    Spacer(Modifier.height(20.dp))
}

@Composable
fun TuinTab(vm: DashViewModel, s: Map<String, String>) {
    SectionTitle("Bewatering")
    DCard {
        // Each valve row calls `valve.open_valve` or `valve.close_valve` for its own entity.
        listOf("valve.sproeier_voor" to "Sproeier voor", "valve.sproeiers_achter" to "Sproeiers achter", "valve.borders" to "Borders")
            .forEach { (eid, label) -> OpenCloseRow(vm, s, label, eid) }
        SwitchRow(vm, s, "Waterpomp", "switch.smart_plug_2_socket_1")
    }
    SectionTitle("Verlichting")
    DCard { SwitchRow(vm, s, "Achtertuin", "light.achtertuin") }
    SectionTitle("Buiten")
    DCard {
        // The unit is appended even without a reading, which shows "-- mm/u".
        InfoRowHist("Regen nu", "${fnum(s, "sensor.buienalarm_precipitation")?.let(::fmt1) ?: "--"} mm/u",
            "sensor.buienalarm_precipitation", " mm/u", Col.blue)
        InfoRow("Regen verwacht", "${fnum(s, "sensor.buienalarm_precipitation_forecast_total")?.let(::fmt1) ?: "--"} mm")
        InfoRow("Temperatuur", tmp(s, "sensor.buienalarm_temperature"))
        InfoRow("UV-index", (fnum(s, "sensor.current_uv_index")?.let(::fmt1) ?: "--") + (s["sensor.current_uv_level"]?.let { " · $it" } ?: ""),
            if ((fnum(s, "sensor.current_uv_index") ?: 0f) >= 6f) Col.red else Col.text)
        // The light level is truncated to whole lux, not rounded.
        InfoRow("Licht", "${fnum(s, "sensor.hue_outdoor_motion_sensor_1_light_level")?.toInt() ?: "--"} lx")
    }
    Spacer(Modifier.height(20.dp))
}
