/*
 * WorkManager job that runs SecurityWidget.refresh in the background and always reports success.
 */
package nl.quaveno.dashboardnative

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class SecurityWidgetWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        SecurityWidget.refresh(applicationContext)
        return Result.success()
    }
}
