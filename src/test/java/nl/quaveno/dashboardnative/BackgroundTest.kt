/*
 * Tests the widgets, workers, push service and battery-optimisation request under Robolectric.
 * Each test runs against the HomeAssistantStub and DashboardBackendStub objects returned by
 * `startStandIns`, which are started before and stopped after every test. WorkManager uses a
 * synchronous executor, so work that is released, and workers built with
 * TestListenableWorkerBuilder, finish before the assertions run. Results are read back from the
 * shadow NotificationManager by notification id, from the shadow AppWidgetManager's rendered
 * views, and from started activities.
 */
package nl.quaveno.dashboardnative

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.PowerManager
import android.provider.Settings as SystemSettings
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.RemoteMessage
import nl.quaveno.stubs.DashboardBackendStub
import nl.quaveno.stubs.HomeAssistantStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Widgets, workers, push and the battery request, each from its own start, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    /**
     * `app` is a getter, so every use fetches the application context again.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var ha: HomeAssistantStub
    private lateinit var backend: DashboardBackendStub
    /**
     * Wraps the notification service in its shadow on each access, so reads always see the current
     * notifications.
     */
    private val nm get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before fun setUp() {
        startStandIns().let { ha = it.first; backend = it.second }
        // The synchronous executor runs released work on the test thread, so it has finished when
        // the call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Grants the notification permission, so workers and services can post notifications
        // during the tests.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun stop() { ha.stop(); backend.stop() }

    /**
     * Reads the standard text extra of notification `id`, or null when no notification with that
     * id exists.
     */
    private fun text(id: Int) = nm.getNotification(id)?.extras?.getCharSequence("android.text")?.toString()

    /** Places a widget (which calls onUpdate) and runs the work it enqueued, as WorkManager would once online. */
    private fun placeAndRun(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int, worker: Class<*>): android.view.View {
        // Creating the widget triggers the provider's update. Exactly one work item tagged with
        // the worker's class name must then exist, because `single()` throws otherwise.
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout)
        val wm = WorkManager.getInstance(app)
        val work = wm.getWorkInfosByTag(worker.name).get().single()
        // Marking the constraints as met releases the work, and the synchronous executor runs it
        // right away.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // The view is fetched after the work has run, so it shows what the worker wrote.
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
    }

    @Test fun aiWidgetShowsTheStandInsValues() {
        val v = placeAndRun(AiWidget::class.java, R.layout.widget_ai, WidgetWorker::class.java)
        assertEquals("Actief — ontladen", v.findViewById<TextView>(R.id.w_status)!!.text.toString())
        assertEquals("🔋 64%", v.findViewById<TextView>(R.id.w_soc)!!.text.toString())
        assertEquals("vandaag €1,84 · verwacht €2,10", v.findViewById<TextView>(R.id.w_profit)!!.text.toString())
    }

    @Test fun securityWidgetPutsSmokeFirst() {
        // Doorbell and smoke are both active here, to check that smoke wins the status line.
        ha.setState("binary_sensor.g4_doorbell_doorbell", "on")
        ha.setState("binary_sensor.smoke_schuurtje_smoke", "on")
        val v = placeAndRun(SecurityWidget::class.java, R.layout.widget_security, SecurityWidgetWorker::class.java)
        assertEquals("Rookmelder!", v.findViewById<TextView>(R.id.ws_status)!!.text.toString())
        assertEquals("Controleer direct", v.findViewById<TextView>(R.id.ws_detail)!!.text.toString())
    }

    @Test fun alertWorkerFiresOnTheEdgeAndAgainOnlyAfterTheCooldown() {
        // Each run builds a fresh worker. What it remembers between runs lives in the
        // "alert_watch" preferences.
        fun run() = TestListenableWorkerBuilder<AlertWorker>(app).build().doWork()
        ha.setState("binary_sensor.cam_veranda_smoke_alarm_detected", "on")
        ha.setState("sensor.temp_schuurtje_temperature", "40.0")
        run()
        assertEquals("Rook gedetecteerd — controleer direct.", text(50))
        assertEquals("De schuurtemperatuur is 40°C — controleer de thuisaccu en zorg voor koeling.", text(51))
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        run()
        // The smoke state is still on, but no new alert appears, because the last alert was
        // recent.
        assertNull(text(50))
        // Backdates the stored smoke time to 16 minutes ago, which the test treats as past the
        // cooldown. `commit()` writes it before the next run.
        app.getSharedPreferences("alert_watch", Context.MODE_PRIVATE).edit().putLong("t_smoke", System.currentTimeMillis() - 16 * 60_000L).commit()
        run()
        assertTrue(text(50) != null)
    }

    @Test fun staleHeartbeatAlertsOnTheSecondRound() {
        // Sets a heartbeat 3 hours old, given in epoch seconds.
        ha.setState("sensor.ai_heartbeat", (System.currentTimeMillis() / 1000 - 3 * 3600).toString())
        TestListenableWorkerBuilder<AlertWorker>(app).build().doWork()
        // The first round posts nothing; only the second stale round raises notification 54, and
        // 55 stays empty.
        assertNull(text(54))
        TestListenableWorkerBuilder<AlertWorker>(app).build().doWork()
        assertEquals("Accu-AI reageert niet", nm.getNotification(54)!!.extras.getCharSequence("android.title").toString())
        assertNull(text(55))
    }

    @Test fun wasteWorkerNotifiesTomorrowsPickupAndPlansTheNextRun() {
        // The reminder is enabled in the settings before the worker runs.
        Settings(app).notifyWasteEnabled = true
        TestListenableWorkerBuilder<WasteWorker>(app).build().doWork()
        assertEquals("Zet vanavond buiten: GFT", text(40))
        val next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("waste_reminder").get().single()
        // The follow-up run must be planned between 1 ms and 24 hours ahead.
        assertTrue(next.initialDelayMillis in 1..24 * 3_600_000L)
    }

    @Test fun morningSummaryBody() {
        Settings(app).notifyMorningEnabled = true
        TestListenableWorkerBuilder<MorningSummaryWorker>(app).build().doWork()
        // The summary is read from the big-text extra, and each line is checked in order.
        val body = nm.getNotification(41)!!.extras.getCharSequence("android.bigText").toString()
        assertEquals(listOf("Weer: Half bewolkt", "Accuplan: Laden 02:00–05:00 (goedkoop)", "Afval vandaag: geen", "Aandachtspunten: geen"),
            body.lines())
        // Exactly one "morning_summary" unique work must exist after the run.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("morning_summary").get().size)
    }

    @Test fun pushTokenReachesTheBackendAndDoorbellFollowsItsSetting() {
        val service = Robolectric.setupService(FcmService::class.java)
        service.onNewToken("push-token-1")
        // The token upload completes asynchronously, so the test polls until the backend has
        // recorded a POST.
        waitFor { backend.posted.isNotEmpty() }
        assertEquals("/api/push/register" to "push-token-1", backend.posted.single().let { it.first to it.second.getString("token") })
        val ring = RemoteMessage.Builder("x@fcm").addData("type", "doorbell").addData("title", "Er wordt aangebeld").addData("body", "Voordeur").build()
        service.onMessageReceived(ring)
        // Doorbell notifications are off by default, so the first ring posts nothing on id 60.
        assertNull(text(60))
        Settings(app).notifyDoorbellEnabled = true
        service.onMessageReceived(ring)
        assertEquals("Voordeur", text(60))
    }

    @Test fun batteryRequestOnlyWhenNotExempt() {
        val pm = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // When the app is already exempt, no activity may start; once it is not exempt, an
        // activity must start with the request action and a "package:" URI.
        pm.setIgnoringBatteryOptimizations(app.packageName, true)
        requestIgnoreBatteryOptimizations(app)
        assertNull(shadowOf(app).nextStartedActivity)
        pm.setIgnoringBatteryOptimizations(app.packageName, false)
        requestIgnoreBatteryOptimizations(app)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(SystemSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, i.action)
        assertEquals("package:${app.packageName}", i.dataString)
    }
}
