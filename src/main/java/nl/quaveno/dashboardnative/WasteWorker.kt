/*
 * Background job that reads three waste-collection sensors from the REST API at the configured
 * URL. When any of them reports a pickup date of tomorrow, it posts one notification that lists
 * those waste types. Each sensor is fetched in turn, and a failed response, a state with no date,
 * or an exception skips only that sensor. After the settings check, it always asks WasteReminder
 * to schedule the next run.
 */
package nl.quaveno.dashboardnative

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.Calendar
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class WasteWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val s = Settings(applicationContext)
        // When reminders are off or no token is set, it returns success without scheduling another
        // run.
        if (!s.notifyWasteEnabled || s.token.isBlank()) return Result.success()
        val sensors = listOf("sensor.gft" to "GFT", "sensor.papier" to "Papier", "sensor.gad_rest_pmd" to "Rest+PMD (oranje deksel)")
        val client = OkHttpClient()
        // Only its year and day-of-year are compared later, so the time of day never matters.
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
        val today = mutableListOf<String>()
        val re = Regex("(\\d{2})-(\\d{2})-(\\d{4})")
        for ((id, naam) in sensors) {
            try {
                val req = Request.Builder().url("${s.haUrl}/api/states/$id")
                    .header("Authorization", "Bearer ${s.token}").build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use
                    val body = resp.body?.string() ?: "{}"
                    val state = JSONObject(body).optString("state")
                    val m = re.find(state) ?: return@use
                    val (d, mo, y) = m.destructured
                    // Calendar months are zero-based, which is why 1 is subtracted from the month.
                    // Hour and minute keep the current time.
                    val pickup = Calendar.getInstance().apply { set(y.toInt(), mo.toInt() - 1, d.toInt()) }
                    if (pickup.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) &&
                        pickup.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR)) {
                        today += naam
                    }
                }
            } catch (e: Exception) {
                // negeren
            }
        }
        if (today.isNotEmpty()) {
            WasteReminder.notify(applicationContext,
                "Afval morgen aan de straat",
                "Zet vanavond buiten: ${today.joinToString(", ")}")
        }
        // Plan altijd de eerstvolgende melding
        WasteReminder.schedule(applicationContext)
        return Result.success()
    }
}
