/*
 * WorkManager job that calls AiWidget.refresh with the application context and then returns
 * success.
 */
package nl.quaveno.dashboardnative

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

// Widget ververser via WorkManager
class WidgetWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        AiWidget.refresh(applicationContext)
        return Result.success()
    }
}
