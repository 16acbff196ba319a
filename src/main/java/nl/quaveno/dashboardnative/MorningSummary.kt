package nl.quaveno.dashboardnative

import android.content.Context
import androidx.work.WorkManager
import nl.quaveno.dashboardnative.ui.weatherCond

/** Plant en plaatst de ochtendsamenvatting (MorningSummaryWorker). */
object MorningSummary {
    private const val WORK_NAME = "morning_summary"

    /** Eén run op het eerstvolgende Settings.notifyMorningTime; een nieuwe planning vervangt de oude. */
    fun schedule(ctx: Context) {
        val s = Settings(ctx)
        if (!s.notifyMorningEnabled) { WorkManager.getInstance(ctx).cancelUniqueWork(WORK_NAME); return }
        planAt(ctx, WORK_NAME, MorningSummaryWorker::class.java, s.notifyMorningTime)
    }

    fun notify(ctx: Context, title: String, body: String) =
        WasteReminder.post(ctx, "ochtend", "Ochtendoverzicht", title, body, 41)

    /** HA-weerconditie → Nederlands woord, dezelfde woorden als de weerkaart. */
    fun translateCondition(cond: String): String = weatherCond(cond).second
}
