/*
 * Fetches today's Home Assistant logbook, keeps only entries for a fixed set of known entities,
 * translates their messages into Dutch and shows them as grouped rows in a dialog. fetchTimeline
 * asks for the span from local midnight to now and hands either parsed events or an error text to
 * its callback. parseLogbook does the parsing, filtering through TL_ENTITIES and isNoise and
 * translating with dutchMessage. buildTimelineRows merges repeated events into bursts and rapid
 * back-and-forth switching of one entity into a single row. TimelineDialog re-runs the fetch
 * whenever its reload counter changes and renders loading, error, empty or row states.
 */
package nl.quaveno.dashboardnative.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.BatteryChargingFull
import androidx.compose.material.icons.rounded.BeachAccess
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import nl.quaveno.dashboardnative.DashViewModel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

/**
 * Five minutes: the largest gap between consecutive events of equal category and message that
 * still lets them join one burst. The flap limits below are fifteen minutes between neighbouring
 * single-event bursts and sixty minutes from the first to the last.
 */
private const val BURST_MS = 300000L
private const val FLAP_GAP_MS = 900000L
private const val FLAP_SPAN_MS = 3600000L
private val DOORBELL = "binary_sensor.g4_doorbell_doorbell"
internal val ROLLUIKEN = listOf(
    "cover.rollerblind_0001" to "Rolluik zijkant 1",
    "cover.rollerblind_0003" to "Rolluik zijkant 2",
    "cover.rollerblind_0002" to "Rolluik voorkant 1",
    "cover.rollerblind_0004" to "Rolluik voorkant 2",
    "cover.rollerblind_0007" to "Rolluik zolder 1",
    "cover.rollerblind_0006" to "Rolluik zolder 2",
    "cover.rollerblind_0005" to "Rolluik zolder 3",
)

/** Welke entiteiten op de tijdlijn mogen verschijnen, keurig met naam en soort. */
private val TL_ENTITIES: Map<String, Pair<String, TlCat>> = buildMap {
    // Entities absent from this map never reach the timeline. Because put replaces, an id supplied
    // by more than one source keeps the name and category of the last put.
    LIGHTS.forEach { put(it.first, it.second to TlCat.LICHT) }
    ROLLUIKEN.forEach { put(it.first, it.second to TlCat.ROLLUIK) }
    put("input_select.ventilation_mode", "Ventilatie" to TlCat.VENTILATIE)
    put("sensor.ai_status", "Accu-AI" to TlCat.ACCU)
    put("sensor.vocht_status", "Vocht-AI" to TlCat.VOCHT)
    put(DOORBELL, "Deurbel" to TlCat.BEVEILIGING)
    SMOKE.forEach { put(it, "Rookmelder" to TlCat.BEVEILIGING) }
    CO.forEach { put(it, "CO-melder" to TlCat.BEVEILIGING) }
    put("automation.new_automation", "Vakantiemodus" to TlCat.MODUS)
    PEOPLE.forEach { put(it, personName(it) to TlCat.AANWEZIGHEID) }
}

/**
 * Unlisted ids drop their domain, turn underscores into spaces and capitalise the first letter,
 * e.g. "person.guest_room" becomes "Guest room".
 */
private fun personName(id: String): String = when (id) {
    "person.jan_devries" -> "Jan"
    "person.noor" -> "Noor"
    else -> id.substringAfter('.').replace('_', ' ')
        .replaceFirstChar { it.uppercase() }
}

/** Ruis uit de logboek-rij zelf. */
private fun isNoise(eid: String, msg: String): Boolean {
    // Matching is on the lowercased message and mostly by substring, so "unavailable" or "opening"
    // anywhere in the text discards the entry.
    val m = msg.lowercase()
    if ("unavailable" in m || "unknown" in m) return true
    if ("opening" in m || "closing" in m) return true
    if (eid == "automation.new_automation" && "triggered" in m) return true
    // For the doorbell only the ringing side survives, because its off and cleared messages are
    // dropped here.
    if (eid == DOORBELL && (m == "turned off" || m == "cleared")) return true
    return false
}

/** Standaardbericht uit HA vertalen naar Nederlands, op soort. */
private fun dutchMessage(eid: String, cat: TlCat, msg: String): String {
    val m = msg.trim()
    val lm = m.lowercase()
    // Doorbell entries always read as a ring, whatever their message says.
    if (eid == DOORBELL) return "aangebeld"
    // Security devices are checked before the general on/off rules, so a smoke or CO detector
    // reads "ALARM" rather than "aan".
    if (cat == TlCat.BEVEILIGING) {
        when (lm) {
            "turned on", "detected" -> return "ALARM"
            "turned off", "cleared" -> return "alarm voorbij"
        }
    }
    return when {
        lm == "turned on" -> if (cat == TlCat.MODUS) "aangezet" else "aan"
        lm == "turned off" -> if (cat == TlCat.MODUS) "uitgezet" else "uit"
        lm == "was opened" || lm == "opened" -> "open"
        lm == "was closed" || lm == "closed" -> "dicht"
        lm == "is home" || lm == "is at home" -> "thuis"
        lm == "is away" || lm == "left home" -> "weg"
        // The remainder is cut from the original-case text m, so place names keep their capitals:
        // "is at Work" becomes "bij Work". "is at home" has already matched above.
        lm.startsWith("is at ") -> "bij ${m.substring(6)}"
        // "changed to " is 11 characters, so "changed to Auto" becomes "→ Auto". buildTimelineRows
        // strips this arrow again when it chains messages.
        lm.startsWith("changed to ") -> "→ ${m.substring(11)}"
        else -> m
    }
}

/**
 * A numeric value is read as epoch seconds, e.g. "12.5" gives 12500 ms. Otherwise an ISO time with
 * offset is tried, then a plain Instant, and null comes back if neither parses.
 */
private fun parseWhen(v: Any?): Long? {
    if (v == null) return null
    val s = v.toString()
    s.toDoubleOrNull()?.let { return (it * 1000).toLong() }
    return try { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
    catch (e: Exception) { try { Instant.parse(s).toEpochMilli() } catch (e: Exception) { null } }
}

/** Parse het logboek-antwoord, filter ruis en sorteer oud→nieuw. */
private fun parseLogbook(body: String): List<TimelineEvent> {
    // A body that is not a JSON array throws here, and fetchTimeline turns that into its
    // "unreadable" error.
    val arr = JSONArray(body)
    val out = ArrayList<TimelineEvent>()
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val eid = o.optString("entity_id", "")
        val meta = TL_ENTITIES[eid] ?: continue
        val t = parseWhen(o.opt("when")) ?: continue
        // A blank message falls back on the on/off state, phrased as the English logbook text, so
        // noise filtering and translation treat it like a normal message.
        val raw = o.optString("message", "").trim().ifBlank {
            when (o.optString("state", "")) { "on" -> "turned on"; "off" -> "turned off"; else -> "" }
        }
        if (raw.isBlank() || isNoise(eid, raw)) continue
        out.add(TimelineEvent(t, eid, meta.first, meta.second, dutchMessage(eid, meta.second, raw)))
    }
    // Sorting here means callers get chronological order whatever order the API returned.
    out.sortBy { it.timeMs }
    return out
}

/** Haal de dag-historie uit de HA-logboek-API. */
fun fetchTimeline(vm: DashViewModel, cb: (List<TimelineEvent>?, String?) -> Unit) {
    // A blank token makes the callback run at once on the calling thread. Every other outcome is
    // posted to the main looper.
    val token = vm.settings.token
    if (token.isBlank()) { cb(null, "Geen token ingesteld."); return }
    val main = Handler(Looper.getMainLooper())
    // Local midnight of the current day in the device time zone. It is formatted below in UTC with
    // a literal Z, so in UTC+2 it is sent as 22:00 UTC of the previous day.
    val dayStart = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }
    val url = vm.settings.haUrl + "/api/logbook/" + fmt.format(dayStart.time) +
        "?end_time=" + fmt.format(Date())
    val req = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
    // newBuilder keeps the shared client's setup but gives only this call a 20-second read
    // timeout.
    val client = vm.httpClient.newBuilder().readTimeout(20, TimeUnit.SECONDS).build()
    client.newCall(req).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            main.post { cb(null, "Home Assistant niet bereikbaar (${e.message ?: "geen verbinding"}).") }
        }
        override fun onResponse(call: Call, response: Response) {
            // use closes the response on every return path, including the early error returns.
            response.use {
                if (!response.isSuccessful) {
                    main.post { cb(null, "Home Assistant gaf foutcode ${response.code}.") }
                    return
                }
                val body = response.body?.string()
                if (body == null) { main.post { cb(null, "Leeg antwoord van Home Assistant.") }; return }
                // Parsing runs on OkHttp's callback thread. Only the result is posted, and any
                // parse exception becomes null.
                val parsed = try { parseLogbook(body) } catch (e: Exception) { null }
                main.post {
                    if (parsed == null) cb(null, "Antwoord van Home Assistant niet te lezen.")
                    else cb(parsed, null)
                }
            }
        }
    })
}

/** Groepeer gebeurtenissen tot tijdlijnrijen, nieuwste eerst. */
fun buildTimelineRows(events: List<TimelineEvent>): List<TlRow> {
    if (events.isEmpty()) return emptyList()
    val sorted = events.sortedBy { it.timeMs }
    val bursts = mutableListOf<MutableList<TimelineEvent>>()
    for (e in sorted) {
        // Each event is compared with the newest event of the current burst, so chains grow. For
        // example, equal messages at 10:00, 10:04 and 10:08 form one burst although they span
        // eight minutes. Different entities of the same category also merge when their messages
        // match.
        val last = bursts.lastOrNull()?.lastOrNull()
        if (last != null && last.cat == e.cat && last.message == e.message &&
            e.timeMs - last.timeMs <= BURST_MS
        ) bursts.last().add(e) else bursts.add(mutableListOf(e))
    }
    val rows = ArrayList<TlRow>()
    var i = 0
    while (i < bursts.size) {
        val b = bursts[i]
        // verzamel nabije losse bursts van hetzelfde apparaat (heen-en-weer schakelen)
        var j = i + 1
        // Only single-event bursts of the same entity can form a flapping run.
        if (b.size == 1) {
            while (j < bursts.size && bursts[j].size == 1 &&
                bursts[j].first().entityId == b.first().entityId &&
                bursts[j].first().timeMs - bursts[j - 1].last().timeMs <= FLAP_GAP_MS &&
                bursts[j].first().timeMs - b.first().timeMs <= FLAP_SPAN_MS
            ) j++
        }
        // Three or more such bursts collapse into one row. For example, aan 10:00, uit 10:06 and
        // aan 10:12 give "aan → uit → aan". Five of them would give "5× gewisseld, nu …".
        if (j - i >= 3) {
            val last = bursts[j - 1].last()
            // The leading arrow of "→ X" messages is removed so joining them does not double the
            // arrows.
            val seq = (i until j).map { bursts[it].last().message.removePrefix("→ ") }
            val msg = if (seq.size <= 4) seq.joinToString(" → ")
                      else "${j - i}× gewisseld, nu ${last.message}"
            // A collapsed run is dated at its newest event and skips past all bursts it consumed.
            rows.add(TlRow(last.timeMs, last.cat, last.name, msg))
            i = j; continue
        }
        val first = b.first()
        val names = b.map { it.name }.distinct()
        // When a burst mixes entities, the row title becomes the category's group title instead of
        // one device name.
        val group = names.size > 1
        val message = when {
            b.size == 1 -> first.message
            // A single entity repeated gives e.g. "aan (3×)". Two or three names are listed, and
            // more are only counted.
            names.size == 1 -> "${first.message} (${b.size}×)"
            names.size <= 3 -> "${first.message} — ${names.joinToString(", ")}"
            else -> "${first.message} — ${names.size} stuks"
        }
        // Each row is dated at the newest event of its burst.
        rows.add(TlRow(b.last().timeMs, first.cat,
            if (group) first.cat.groupTitle(first.name) else first.name, message))
        i++
    }
    // Rows are built oldest first but shown newest first.
    rows.sortByDescending { it.timeMs }
    return rows
}

/**
 * Categories without a group title fall back to the first event's name.
 */
private fun TlCat.groupTitle(fallback: String): String = when (this) {
    TlCat.ROLLUIK -> "Rolluiken"
    TlCat.LICHT -> "Verlichting"
    TlCat.AANWEZIGHEID -> "Aanwezigheid"
    else -> fallback
}

/**
 * This when has no else branch, so a TlCat value added later needs a branch here and in catColor.
 */
private fun catIcon(c: TlCat) = when (c) {
    TlCat.ROLLUIK -> Icons.Rounded.SwapVert
    TlCat.LICHT -> Icons.Rounded.Lightbulb
    TlCat.AANWEZIGHEID -> Icons.Rounded.Home
    TlCat.VENTILATIE -> Icons.Rounded.Air
    TlCat.ACCU -> Icons.Rounded.BatteryChargingFull
    TlCat.VOCHT -> Icons.Rounded.WaterDrop
    TlCat.BEVEILIGING -> Icons.Rounded.Security
    TlCat.MODUS -> Icons.Rounded.BeachAccess
}

private fun catColor(c: TlCat) = when (c) {
    TlCat.ROLLUIK -> Col.blue
    TlCat.LICHT -> Col.amber
    TlCat.AANWEZIGHEID -> Col.purple
    TlCat.VENTILATIE -> Col.teal
    TlCat.ACCU -> Col.green
    TlCat.VOCHT -> Col.teal
    TlCat.BEVEILIGING -> Col.red
    TlCat.MODUS -> Col.purple
}

@Composable
fun TimelineDialog(vm: DashViewModel, onClose: () -> Unit) {
    // events holds finished rows, and null means still loading.
    var events by remember { mutableStateOf<List<TlRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }

    // Keyed on reload, so each press of "Verversen" clears both states, shows the loading text and
    // fetches again. The callback arrives on the main thread, where it updates Compose state.
    LaunchedEffect(reload) {
        events = null; error = null
        fetchTimeline(vm) { ev, err ->
            if (ev != null) events = buildTimelineRows(ev) else error = err
        }
    }

    // Remembered across recompositions. It formats hours and minutes in the device's time zone.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale("nl")) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) {
            Text("Sluiten", color = Col.blue)
        } },
        dismissButton = { TextButton(onClick = { reload++ }) {
            Text("Verversen", color = Col.muted)
        } },
        title = { Text("Vandaag", color = Col.text, fontWeight = FontWeight.Bold) },
        text = {
            val rows = events
            when {
                // An error takes precedence over any rows from an earlier load.
                error != null -> Text(error ?: "", color = Col.red, fontSize = 13.sp)
                rows == null -> Text("Bezig met ophalen uit Home Assistant…",
                    color = Col.muted2, fontSize = 13.sp)
                rows.isEmpty() -> Text(
                    "Nog niets gebeurd vandaag. Hier verschijnt wat het huis zelf deed — " +
                    "ventilatie, accu-AI, rolluiken, verlichting, deurbel en vakantiemodus.",
                    color = Col.muted2, fontSize = 13.sp)
                else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text("Wat het huis zelf deed, ook toen de app dicht was.",
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = Col.muted2, fontSize = 11.sp)
                    for (r in rows) {
                        Row(Modifier.fillMaxWidth().padding(vertical = 7.dp),
                            verticalAlignment = Alignment.Top) {
                            Icon(catIcon(r.cat), null, tint = catColor(r.cat),
                                modifier = Modifier.padding(top = 1.dp, end = 9.dp).size(18.dp))
                            Column(Modifier.weight(1f)) {
                                Text(r.title, fontSize = 13.sp, color = Col.text, fontWeight = FontWeight.Bold)
                                Text(r.detail, fontSize = 11.sp, color = Col.muted,
                                    modifier = Modifier.padding(top = 1.dp))
                            }
                            // The time shown is the row's timeMs, which is the newest event it
                            // covers.
                            Text(fmt.format(Date(r.timeMs)), fontSize = 10.sp, color = Col.muted2,
                                modifier = Modifier.padding(start = 6.dp, top = 2.dp))
                        }
                        Divider()
                    }
                }
            }
        },
        containerColor = Col.bg2
    )
}
