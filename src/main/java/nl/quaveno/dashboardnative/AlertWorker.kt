package nl.quaveno.dashboardnative

import android.content.Context
import android.content.SharedPreferences
import androidx.work.Worker
import androidx.work.WorkerParameters
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Controleert in de achtergrond rook/CO, de schuurtemperatuur en (met AI-meldingen aan) de
 * AI-failsafe en de hartslag van de Pi-services, en stuurt een push als er iets mis is.
 */
class AlertWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {

    private val prefs = ctx.getSharedPreferences("alert_watch", Context.MODE_PRIVATE)
    private val client = OkHttpClient()

    /**
     * Returns null on a non-2xx response or any exception, so callers cannot tell a network
     * failure from an unknown entity.
     */
    private fun state(s: Settings, eid: String): String? = try {
        client.newCall(Request.Builder().url("${s.haUrl}/api/states/$eid")
            .header("Authorization", "Bearer ${s.token}").build()).execute()
            .use { if (it.isSuccessful) JSONObject(it.body?.string() ?: "{}").optString("state") else null }
    } catch (_: Exception) { null }

    /**
     * Meldt alleen bij de overgang van niet-actief naar actief, zodat een alert die aan blijft
     * staan je niet bombardeert. Bij [cooldownMin] > 0 wordt de melding herhaald zolang de alert
     * actief blijft en er meer dan [cooldownMin] minuten sinds de vorige melding verstreken zijn.
     */
    private fun edgeAlert(key: String, active: Boolean, cooldownMin: Long, id: Int, title: String, text: String) {
        val lastMs = prefs.getLong("t_$key", 0L)
        val wasActive = prefs.getBoolean("a_$key", false)
        val now = System.currentTimeMillis()
        val fireOnEdge = active && !wasActive
        // Repeats only while already active. For example, cooldownMin 15 means more than 900,000
        // ms since the last notification. cooldownMin 0 disables repeats.
        val fireOnRepeat = active && wasActive && cooldownMin > 0 && now - lastMs > cooldownMin * 60_000L
        if (fireOnEdge || fireOnRepeat) {
            WasteReminder.notifyAlert(applicationContext, title, text, id)
            // The timestamp is written only when a notification fires, so the cooldown counts from
            // the last notification, not from the last check.
            prefs.edit().putLong("t_$key", now).apply()
        }
        // Written on every run, so going inactive re-arms the edge and the next activation
        // notifies immediately.
        prefs.edit().putBoolean("a_$key", active).apply()
    }

    override fun doWork(): Result {
        val s = Settings(applicationContext)
        // Returning success when not configured keeps WorkManager from retrying.
        if (!s.configured) return Result.success()

        // ── 1) Rook-/CO-detectie, herhaling elke 15 min zolang actief ──
        val smoke = detectSmokeCo { state(s, it) }
        // Each alert has its own notification id (50, 51, 52, 54, 55), so one alert never replaces
        // another.
        edgeAlert("smoke", smoke.active, 15, 50, smoke.title, smoke.text)

        // ── 2) Schuurtemperatuur: alert vanaf 40°C, herhaling elke 3 u zolang het te warm blijft ──
        val shedTemp = state(s, "sensor.temp_schuurtje_temperature")?.toFloatOrNull()
        // An unreadable temperature skips edgeAlert, so the stored shed state neither clears nor
        // fires.
        if (shedTemp != null) {
            val alert = shedTemp >= 40f
            edgeAlert("shed", alert, 180L, 51,
                "Schuur te warm: ${shedTemp.toInt()}°C",
                "De schuurtemperatuur is ${shedTemp.toInt()}°C — controleer de thuisaccu en zorg voor koeling.")
        }

        if (s.notifyAiEnabled) {
            // ── 3) AI-modus door de failsafe gestopt; melding bij elke nieuwe overgang ──
            val status = state(s, "sensor.ai_status").orEmpty()
            edgeAlert("failsafe", status.contains("Failsafe"), 0L, 52,
                "AI-modus gestopt",
                "De accu-besturing is onverwacht gestopt en de accu staat terug op zelfverbruik.")

            // ── 4) Hartslag (Unix-tijd) van de Pi-services; ouder dan 45 min telt als stil ──
            listOf(
                Triple("sensor.ai_heartbeat", "Accu-AI", 54),
                Triple("sensor.vocht_heartbeat", "Vocht-AI", 55)
            ).forEach { (eid, label, id) ->
                val hb = state(s, eid)?.toLongOrNull() ?: return@forEach
                // The heartbeat is in seconds. 45 × 60 = 2700 s.
                val stale = (System.currentTimeMillis() / 1000 - hb) > 45 * 60
                val missedKey = "stale_$label"
                // A fresh heartbeat resets the counter to 0. An unreadable one returned earlier,
                // leaving the counter unchanged.
                val missed = if (stale) prefs.getInt(missedKey, 0) + 1 else 0
                prefs.edit().putInt(missedKey, missed).apply()
                // Pas alerteren bij 2 opeenvolgende stille rondes; daarna elke 6 u herhalen
                // zolang de service stil blijft.
                edgeAlert("hb_$label", missed >= 2, 360L, id,
                    "$label reageert niet",
                    "De $label-service op de Pi geeft al 45+ min geen hartslag meer. Controleer de Raspberry Pi.")
            }
        }
        // Laat de homescreen-widgets meteen bijwerken.
        try { AiWidget.refresh(applicationContext) } catch (_: Exception) { }
        // Widget failures are swallowed so the checks above still end in success.
        try { SecurityWidget.refresh(applicationContext) } catch (_: Exception) { }
        return Result.success()
    }
}
