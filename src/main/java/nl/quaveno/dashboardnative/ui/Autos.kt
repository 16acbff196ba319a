/*
 * Builds the car screen as one Compose column. Every value is derived from the state map s on each
 * recomposition, with numbers shown using a comma as the decimal mark. The charger, Volvo and
 * Peugeot cards have buttons that send scripts, button presses and lock service calls through vm.
 * The car's position and route are written as JavaScript literals into a Leaflet page, which is
 * shown in a WebView that is recreated only when the position or the route length changes.
 */
package nl.quaveno.dashboardnative.ui

import android.graphics.Color
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlin.math.roundToInt
import nl.quaveno.dashboardnative.DashViewModel
import org.json.JSONObject

/**
 * Keeps no state of its own: pos is a latitude/longitude pair and is null while unknown, and
 * carRoute holds such pairs in drawing order.
 */
@Composable
fun Autos(vm: DashViewModel, s: Map<String, String>, pos: Pair<Double, Double>?, carRoute: List<Pair<Double, Double>>, mod: Modifier) {
    Column(mod, Arrangement.Top) {
        Text("Auto's", color=Col.text, fontSize=28.sp, fontWeight=FontWeight.ExtraBold)

        // Missing or unparsable numbers fall back to 0, so the texts still render.
        val v60Pct = pct(s, "sensor.volvo_v60_battery")
        val v60Km = fnum(s, "sensor.volvo_v60_distance_to_empty_battery") ?: 0f
        // Only the exact state "locked" counts as locked; any other or missing state shows as
        // unlocked.
        val v60Locked = s["lock.volvo_v60_lock"] == "locked"
        val fiveState = fiveState(s); val grannyPower = fnum(s, "sensor.volvo_granny_lader_power") ?: 0f
        // The 50five charger's target car comes only from the plugged name, so at most one of
        // volvoLaadt and pugLaadt is true, and both reuse the same power figure.
        val volvoLaadt = fiveState.plugged == "Volvo"; val pugLaadt = fiveState.plugged == "Peugeot"; val laadW = fiveState.powerW

        // Laadpunten
        SectionTitle("Laadpunten")
        DCard {
            // When charging with no plugged name the row says Onbekend; when not charging it reads
            // Vrij in the muted colour.
            InfoRow("50five laadpaal", if (fiveState.charging) "⚡ ${fiveState.plugged ?: "Onbekend"} · ${kw(laadW)}" else "Vrij", if (fiveState.charging) Col.green else Col.muted2)
            // The value is formatted with the US locale, giving a dot, which is then swapped for a
            // comma: 3.456 becomes "3,46 kWh". A missing sensor shows "--".
            if (fiveState.charging) InfoRow("Sessie", "${(fnum(s, "sensor.charger_energy_delivered_during_transaction"))?.let { String.format(Locale.US, "%.2f", it).replace('.', ',') + " kWh" } ?: "--"} · pas: ${fiveState.pas}")
            // Power above 50 W counts as charging. Below that, the switch decides the text: for
            // example, 40 W with the switch on shows "Aan · geen vermogen".
            InfoRow("Granny-lader", if (grannyPower > 50f) "⚡ Volvo · ${kw(grannyPower)}" else if (s["switch.volvo_granny_lader"] == "on") "Aan · geen vermogen" else "Uit", if (grannyPower > 50f) Col.green else Col.muted2)
        }

        // Volvo
        SectionTitle("Volvo V60")
        DCard {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Bottom) {
                Text("${v60Pct}%", color=Col.green, fontSize=38.sp, fontWeight=FontWeight.Black)
                // 50five charging takes precedence over the granny charger. With neither active
                // the text is empty, so only the percentage remains.
                Text(if (volvoLaadt) "⚡ Laadt · 50five ${kw(laadW)}" else if (grannyPower > 50f) "⚡ Laadt · granny ${kw(grannyPower)}" else "", color=Col.green, fontSize=13.sp, fontWeight=FontWeight.Bold)
            }
            Text("${v60Km.roundToInt()} km elektrisch", color=Col.muted, fontSize=14.sp, modifier=Modifier.padding(bottom=8.dp))
            // The percentage is scaled to a 0..1 fraction, so 80 becomes 0.8.
            Bar(v60Pct / 100f, Col.teal)
            Spacer(Modifier.height(11.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(9.dp), Alignment.Top) {
                // weight(1f) on both buttons splits the row width equally.
                Btn("▶ Granny", { vm.runScript("script.start_volvo_granny_charging") }, Col.green, modifier=Modifier.weight(1f))
                Btn("■ Stop", { vm.runScript("script.stop_volvo_granny_charging") }, Col.red, modifier=Modifier.weight(1f))
            }
            Spacer(Modifier.height(9.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(9.dp), Alignment.Top) {
                Btn("Climatiseren", { vm.pressButton("button.volvo_v60_start_climatization") }, Col.text, modifier=Modifier.weight(1f))
                // The label and colour follow the lock state, but the click always calls
                // lock.lock, including when the car is already locked.
                Btn(if (v60Locked) "Op slot" else "Vergrendel",
                    { vm.callService("lock", "lock", JSONObject().put("entity_id", "lock.volvo_v60_lock")) },
                    if (v60Locked) Col.green else Col.red, modifier=Modifier.weight(1f))
            }
        }

        // Peugeot
        SectionTitle("Peugeot 208")
        DCard {
            val pgLaden = s["switch.laden_starten_peugeot"] == "on"
            InfoRow("Status", if (pugLaadt) "⚡ Aan het laden · ${kw(laadW)}" else if (pgLaden) "Laden ingeschakeld" else "Uit", if (pugLaadt) Col.green else Col.text)
            // The card number is appended in brackets only when it is not blank.
            InfoRow("Actieve auto (laadpas)", fiveState.pas + if (fiveState.card.isNotBlank()) " (${fiveState.card})" else "")
            Spacer(Modifier.height(9.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(9.dp), Alignment.Top) {
                Btn("▶ Start laden", { vm.runScript("script.start_50five_active_car") }, Col.green, modifier=Modifier.weight(1f))
                Btn("■ Stop", { vm.runScript("script.stop_50five_charging") }, Col.red, modifier=Modifier.weight(1f))
            }
        }

        // Kaart — Leaflet (CartoDB donkere tegels) in een WebView
        SectionTitle("Locatie Volvo V60")
        // Without a position, a placeholder with the same rounded shape stands in for the map.
        if (pos == null) {
            Box(Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(16.dp))
                .background(Col.bg2).border(1.dp, Col.line, RoundedCornerShape(16.dp)),
                Alignment.Center) { Text("Locatie nog niet beschikbaar…", color=Col.muted2, fontSize=14.sp) }
        } else {
            // The route needs at least two points to draw a line: [(52.1,5.1),(52.2,5.2)] becomes
            // "[[52.1,5.1],[52.2,5.2]]", while a single point gives "[]".
            val routeJson = if (carRoute.size >= 2) carRoute.joinToString(",", "[", "]") { "[${it.first},${it.second}]" } else "[]"
            val carHtml = remember(pos, carRoute) {
                // The page loads Leaflet and the dark CartoDB tiles over the network. If Leaflet
                // is absent, an error text replaces the map, and window.onerror turns script
                // errors into the same message. The map centres on the position at zoom 14, but a
                // route of two or more points refits the view to the route bounds padded by 20
                // percent. invalidateSize runs after 200 ms, after 600 ms and on load, so the map
                // recomputes its size once the view has its final layout.
                buildCarMapHtml(pos.first, pos.second, routeJson)
            }
            Box(Modifier.fillMaxWidth().height(220.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(1.dp, Col.line, RoundedCornerShape(16.dp))) {
                // The factory runs once per key, so new HTML is loaded only when pos or the route
                // length changes. A route that changes but keeps its length, with the same pos,
                // keeps the existing page.
                key(pos, carRoute.size) {
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                // JavaScript must be enabled because the whole map is built by the
                                // page's script.
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                                // A plain WebViewClient keeps page navigation inside this WebView
                                // instead of passing it to another app.
                                webViewClient = WebViewClient()
                                // This colour matches the page background, so no white flash shows
                                // before the page paints.
                                setBackgroundColor(Color.parseColor("#0a0e1a"))
                                // The base URL gives the inline HTML an https origin at that
                                // address.
                                loadDataWithBaseURL("https://unpkg.com/", carHtml, "text/html", "UTF-8", null)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        // The key drops the old WebView on each rebuild, so it is destroyed here.
                        onRelease = { it.destroy() }
                    )
                }
            }
        }
        // Secondary details. A missing number shows as 0, and one-decimal values use a comma, so
        // 18.8 shows as "18,8 kWh".
        ExpandableInfo {
            InfoRow("Slot", if (s["lock.volvo_v60_lock"] == "locked") "Op slot" else "Open")
            InfoRow("Motor", if (s["binary_sensor.volvo_v60_engine_status"] == "on") "Aan" else "Uit")
            InfoRow("Tank", "${(fnum(s,"sensor.volvo_v60_fuel_amount")?:0f).roundToInt()} L")
            InfoRow("Accucapaciteit", "${String.format(Locale.US, "%.1f kWh", (fnum(s,"sensor.volvo_v60_battery_capacity")?:0f)).replace('.', ',')}")
            InfoRow("Doel-laadniveau", "${(fnum(s,"sensor.volvo_v60_target_battery_charge_level")?:0f).roundToInt()}%")
            InfoRow("Kilometerstand", "${(fnum(s,"sensor.volvo_v60_odometer")?:0f).roundToInt()} km")
            InfoRow("Onderhoud over", "${(fnum(s,"sensor.volvo_v60_distance_to_service")?:0f).roundToInt()} km")
            InfoRow("Laatste rit", "${String.format(Locale.US, "%.1f km", (fnum(s,"sensor.volvo_v60_trip_automatic_distance")?:0f)).replace('.', ',')}")
            InfoRow("Benzine-bereik", "${(fnum(s,"sensor.volvo_v60_distance_to_empty_tank")?:0f).roundToInt()} km")
            // This reads the same sensor as the session row but is always shown, with 0 instead of
            // "--" when the sensor is missing.
            InfoRow("Peugeot sessie", "${String.format(Locale.US, "%.2f kWh", (fnum(s,"sensor.charger_energy_delivered_during_transaction")?:0f)).replace('.', ',')}")
            // The raw mode text is shown as stored, or "--" when the key is absent.
            InfoRow("Peugeot laadmodus", s["input_select.laadmodus"] ?: "--")
        }
        Spacer(Modifier.height(20.dp))
    }
}

// Leaflet (CartoDB donkere tegels) in een WebView; positie en route worden als JS-literals in de pagina gezet.
private fun buildCarMapHtml(lat: Double, lon: Double, routeJson: String): String =
"""<!DOCTYPE html><html><head><meta name="viewport" content="width=device-width,initial-scale=1.0">""" +
"""<link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css"/>""" +
"""<script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>""" +
"""<style>html,body{margin:0;padding:0;width:100%;height:100%;background:#0a0e1a}""" +
"""#m{position:fixed;top:0;left:0;right:0;bottom:0}""" +
"""#err{position:fixed;top:0;left:0;right:0;bottom:0;display:none;align-items:center;justify-content:center;color:#94a3c4;font:13px -apple-system,sans-serif;text-align:center;padding:16px}""" +
""".leaflet-control-attribution{display:none!important}""" +
""".v60-tip{background:rgba(15,20,30,.85);border:1px solid #1a2740;color:#eaf0fb;font-size:11px;font-weight:700;padding:2px 7px;border-radius:6px;box-shadow:none}""" +
"""</style></head><body>""" +
"""<div id="m"></div><div id="err"></div>""" +
"""<script>""" +
"""function fail(t){var e=document.getElementById('err');e.style.display='flex';e.textContent=t;}""" +
"""window.onerror=function(m){fail('Kaart-fout: '+m);return true;};""" +
"""try{""" +
"""if(typeof L==='undefined'){fail('Leaflet kon niet laden — geen internet in de WebView?');}""" +
"""else{""" +
"""var map=L.map('m',{zoomControl:false,attributionControl:false}).setView([$lat,$lon],14);""" +
"""L.tileLayer('https://{s}.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}{r}.png',{maxZoom:19,subdomains:'abcd'}).addTo(map);""" +
"""var route=$routeJson;""" +
"""if(route.length>1){var pl=L.polyline(route,{color:'#3b82f6',weight:3,opacity:.75}).addTo(map);map.fitBounds(pl.getBounds().pad(0.2));}""" +
"""var icon=L.divIcon({className:'',html:'<div style="background:#3b82f6;border:2px solid #fff;border-radius:50%;width:14px;height:14px;box-shadow:0 0 10px rgba(59,130,246,.7)"></div>',iconSize:[14,14],iconAnchor:[7,7]});""" +
"""L.marker([$lat,$lon],{icon:icon}).addTo(map).bindTooltip('V60',{permanent:true,direction:'right',offset:[10,0],className:'v60-tip'}).openTooltip();""" +
"""setTimeout(function(){map.invalidateSize();},200);setTimeout(function(){map.invalidateSize();},600);""" +
"""window.addEventListener('load',function(){map.invalidateSize();});""" +
"""}}catch(e){fail('Kaart-fout: '+e);}""" +
"""</script></body></html>"""
