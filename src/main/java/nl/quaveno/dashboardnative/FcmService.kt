package nl.quaveno.dashboardnative

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Pushberichten van de dashboard-backend. Het push-token gaat naar Settings.baseUrl; een bericht
 * wordt een melding, deurbel alleen met notifyDoorbellEnabled en AI-briefing alleen met notifyAiEnabled.
 */
class FcmService : FirebaseMessagingService() {
    override fun onNewToken(token: String) = sendToken(applicationContext, token)

    override fun onMessageReceived(message: RemoteMessage) = show(applicationContext, message)

    companion object {
        /** Vraagt het token op; zonder Firebase-configuratie of verbinding gebeurt er niets. */
        fun register(ctx: Context) {
            if (!Settings(ctx).configured) return
            try {
                FirebaseMessaging.getInstance().token.addOnSuccessListener { sendToken(ctx, it) }
            } catch (_: Exception) { }
        }

        fun sendToken(ctx: Context, token: String) {
            val s = Settings(ctx)
            if (!s.configured) return
            val body = JSONObject().put("token", token).put("platform", "android").toString()
            val req = Request.Builder().url("${s.baseUrl}/api/push/register")
                .header("Authorization", "Bearer ${s.token}")
                .post(body.toRequestBody("application/json".toMediaType())).build()
            OkHttpClient().newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {}
                override fun onResponse(call: Call, response: Response) = response.close()
            })
        }

        fun show(ctx: Context, message: RemoteMessage) {
            val s = Settings(ctx)
            val type = message.data["type"].orEmpty()
            if (type == "doorbell" && !s.notifyDoorbellEnabled) return
            if (type == "ai_briefing" && !s.notifyAiEnabled) return
            val title = message.notification?.title ?: message.data["title"] ?: return
            val body = message.notification?.body ?: message.data["body"].orEmpty()
            val id = when (type) { "doorbell" -> 60; "ai_briefing" -> 61; else -> 62 }
            WasteReminder.post(ctx, "push", "Berichten", title, body, id)
        }
    }
}
