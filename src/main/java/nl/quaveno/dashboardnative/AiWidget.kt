/*
 * Fills the home-screen widget with live values read from the states endpoint at the configured
 * haUrl. onUpdate does no network work itself; it only enqueues a WidgetWorker that needs a
 * connection. refresh fetches four entity states one after another, formats them, and writes the
 * same views to every placed widget.
 */
package nl.quaveno.dashboardnative

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Home-screen widget: status + SOC + vandaag-verdiend + verwacht + laatst-ververst.
 *  Een tik op de widget opent de app. */
class AiWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        val req = OneTimeWorkRequest.Builder(WidgetWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueue(req)
    }

    companion object {
        /**
         * Returns early, leaving widgets untouched, when none are placed or Settings is not
         * configured. OkHttp's execute is synchronous, so this must not run on the main thread.
         */
        fun refresh(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, AiWidget::class.java))
            if (ids.isEmpty()) return
            val s = Settings(ctx)
            if (!s.configured) return
            val client = OkHttpClient()
            // Returns the entity's "state" string, or null on a non-2xx reply or any exception. A
            // body without "state" yields an empty string, which toFloatOrNull then turns into
            // null.
            fun st(e: String): String? = try {
                client.newCall(
                    Request.Builder().url("${s.haUrl}/api/states/$e").header("Authorization", "Bearer ${s.token}").build()
                ).execute().use { r ->
                    if (!r.isSuccessful) null else JSONObject(r.body?.string() ?: "{}").optString("state")
                }
            } catch (_: Exception) { null }

            val status = st("sensor.ai_status") ?: "—"
            val soc = st("sensor.indevolt_cms_sf2000_battery_soc")?.toFloatOrNull()
            val today = st("sensor.ai_real_today")?.toFloatOrNull()
            val expected = st("sensor.ai_profit_today")?.toFloatOrNull()
            // Refresh time in local 24-hour form, e.g. 9:05 becomes "09:05".
            val now = Calendar.getInstance()
            val ts = String.format(
                Locale.US, "%02d:%02d",
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)
            )
            val open = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            for (id in ids) {
                val v = RemoteViews(ctx.packageName, R.layout.widget_ai)
                v.setTextViewText(R.id.w_status, status)
                // toInt truncates, so 87.9 shows as "🔋 87%".
                v.setTextViewText(R.id.w_soc, if (soc != null) "🔋 ${soc.toInt()}%" else "--%")
                // With today 1.5 and expected null this shows "vandaag €1,50"; the expected part
                // is left out entirely when missing.
                v.setTextViewText(
                    R.id.w_profit,
                    (if (today != null) "vandaag ${eurW(today)}" else "vandaag —") +
                        (if (expected != null) " · verwacht ${eurW(expected)}" else "")
                )
                v.setTextViewText(R.id.w_time, ts)
                v.setOnClickPendingIntent(R.id.w_root, open)
                mgr.updateAppWidget(id, v)
            }
        }

        /**
         * Rounds to two decimals with a dot, then swaps it for a comma: 3.456 gives "€3,46".
         */
        private fun eurW(n: Float): String = "€" + String.format(Locale.US, "%.2f", n).replace('.', ',')
    }
}
