/*
 * Home-screen widget that shows a smoke/CO alert, a doorbell ring or an all-clear status. onUpdate
 * does no network work itself. It enqueues SecurityWidgetWorker, which waits for connectivity and
 * then calls refresh off the main thread. refresh reads Home Assistant states, picks a status in
 * the order alert, doorbell, default, and writes the same views to every widget instance. If there
 * are no widgets or settings are not configured, it returns early and the current views stay.
 */
package nl.quaveno.dashboardnative

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SecurityWidget : AppWidgetProvider() {
    /**
     * The given ids are not used, because refresh looks up all instances again itself.
     */
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        val request = OneTimeWorkRequest.Builder(SecurityWidgetWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }

    companion object {
        fun refresh(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, SecurityWidget::class.java))
            if (ids.isEmpty()) return
            val settings = Settings(ctx)
            if (!settings.configured) return
            val client = OkHttpClient()

            fun fetchState(id: String): String? {
                return try {
                    client.newCall(Request.Builder().url("${settings.haUrl}/api/states/$id")
                        .header("Authorization", "Bearer ${settings.token}").build())
                        .execute().use { r -> if (r.isSuccessful) JSONObject(r.body?.string() ?: "{}").optString("state") else null }
                } catch (_: Exception) { null }
            }

            // detectSmokeCo receives the local fetch function and returns an object whose active
            // and title fields drive the status.
            val alert = detectSmokeCo(::fetchState)
            // Only the exact state "on" counts. A failed fetch returns null, which compares false.
            val doorbell = fetchState("binary_sensor.g4_doorbell_doorbell") == "on"

            // An alert takes priority over the doorbell, which takes priority over the default
            // status.
            val (title, color) = when {
                alert.active -> alert.title to Color.parseColor("#FB7185")
                doorbell -> "Er wordt aangebeld" to Color.parseColor("#60A5FA")
                else -> "Alles veilig" to Color.parseColor("#34D399")
            }
            val detail = when {
                alert.active -> "Controleer direct"
                doorbell -> "Iemand aan de deur"
                else -> "Rook · CO · deurbel OK"
            }

            // All instances share one PendingIntent with request code 0. NEW_TASK is added because
            // the activity is started from a non-activity context.
            val pi = PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

            for (id in ids) {
                val views = RemoteViews(ctx.packageName, R.layout.widget_security)
                views.setTextViewText(R.id.ws_status, title)
                views.setTextColor(R.id.ws_status, color)
                views.setTextViewText(R.id.ws_detail, detail)
                views.setOnClickPendingIntent(R.id.ws_root, pi)
                mgr.updateAppWidget(id, views)
            }
        }
    }
}
