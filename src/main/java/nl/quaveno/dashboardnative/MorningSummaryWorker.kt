/*
 * Builds a morning notification from Home Assistant states: a weather condition, the state of
 * sensor.ai_next, the waste labels whose collection date is today, and a count of alert or warn
 * advice items. Each lookup turns any failure into null, so the parts that did load still produce
 * a notification, with fallback text for the rest. The run ends by calling MorningSummary.schedule
 * and returns success on every path, so WorkManager never retries it.
 */
package nl.quaveno.dashboardnative

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar
import nl.quaveno.dashboardnative.ui.adviceFor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class MorningSummaryWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    override fun doWork(): Result {
        val settings = Settings(applicationContext)
        // Returns before any request is made, and also before the MorningSummary.schedule call at
        // the end.
        if (!settings.notifyMorningEnabled || settings.token.isBlank()) return Result.success()
        val client = OkHttpClient()

        // Reads a single entity state from Home Assistant; null on any failure.
        fun fetchState(id: String): String? {
            // Network errors and bad JSON both give null. A missing body parses as "{}", so
            // optString returns an empty string rather than null.
            return try {
                client.newCall(Request.Builder().url("${settings.haUrl}/api/states/$id")
                    .header("Authorization", "Bearer ${settings.token}").build())
                    .execute().use { r -> if (r.isSuccessful) JSONObject(r.body?.string() ?: "{}").optString("state") else null }
            } catch (_: Exception) { null }
        }

        // Placeholder states are treated like a failed fetch, so the weather falls back to
        // "onbekend".
        val weerRaw = fetchState("weather.buienradar")?.takeIf { it.isNotBlank() && it != "unknown" && it != "unavailable" }
        val weer = weerRaw?.let { MorningSummary.translateCondition(it) } ?: "onbekend"
        val solar = fetchState("sensor.ai_next")?.takeIf { it.isNotBlank() && it != "unknown" && it != "unavailable" }

        val labels = listOf("sensor.gft" to "GFT", "sensor.papier" to "Papier", "sensor.gad_rest_pmd" to "Rest+PMD (oranje deksel)")
        val now = Calendar.getInstance()
        // Entities whose state has no dd-mm-yyyy date, or whose fetch fails, drop out of the list.
        val afvalVandaag = labels.mapNotNull { (id, label) ->
            val s = fetchState(id) ?: return@mapNotNull null
            val m = Regex("""(\d{2})-(\d{2})-(\d{4})""").find(s) ?: return@mapNotNull null
            val (d, mo, y) = m.destructured
            // The month is reduced by one because Calendar months start at zero. Only year and day
            // of year are compared, so the time of day left over from getInstance does not matter.
            val date = Calendar.getInstance().apply { set(y.toInt(), mo.toInt() - 1, d.toInt()) }
            if (date.get(Calendar.YEAR) == now.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) label else null
        }

        // Builds an entity_id to state map, skipping blank ids, and counts advice items of kind
        // alert or warn. The result is null on an HTTP error or exception, and then the issues
        // line is left out of the body.
        val issues = try {
            client.newCall(Request.Builder().url("${settings.haUrl}/api/states")
                .header("Authorization", "Bearer ${settings.token}").build())
                .execute().use { r ->
                    if (!r.isSuccessful) null else {
                        val arr = JSONArray(r.body?.string() ?: "[]")
                        val states = HashMap<String, String>(arr.length())
                        for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; val id = o.optString("entity_id"); if (id.isNotBlank()) states[id] = o.optString("state") }
                        adviceFor(states).count { it.kind == "alert" || it.kind == "warn" }
                    }
                }
        } catch (_: Exception) { null }

        val body = buildList {
            add("Weer: $weer")
            add("Accuplan: ${solar ?: "onbekend"}")
            add(if (afvalVandaag.isNotEmpty()) "Afval vandaag: ${afvalVandaag.joinToString(", ")}" else "Afval vandaag: geen")
            // A count of 2 gives "Aandachtspunten: 2 openstaand"; a count of 0 gives "geen".
            issues?.let { add(if (it > 0) "Aandachtspunten: $it openstaand" else "Aandachtspunten: geen") }
        }.joinToString("\n")

        MorningSummary.notify(applicationContext, "Goedemorgen", body)
        MorningSummary.schedule(applicationContext)
        return Result.success()
    }
}
