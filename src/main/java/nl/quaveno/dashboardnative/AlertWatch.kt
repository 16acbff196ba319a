package nl.quaveno.dashboardnative

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Plant de periodieke alert-poller (elke 15 min, alleen met netwerk). */
object AlertWatch {
    private const val WORK_NAME = "alert_watch"

    /** Veilig om meerdere keren aan te roepen (KEEP behoudt de bestaande planning). */
    fun schedule(ctx: Context) {
        // Nothing is scheduled before configuration, so call this again afterwards.
        if (!Settings(ctx).configured) return
        // 15 minutes is the shortest interval WorkManager allows for periodic work.
        val req = PeriodicWorkRequest.Builder(AlertWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP means repeated calls don't restart the 15-minute period.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
    }
}
