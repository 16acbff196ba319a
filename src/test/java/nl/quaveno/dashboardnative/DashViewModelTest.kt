package nl.quaveno.dashboardnative

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import nl.quaveno.dashboardnative.ui.fetchTimeline
import nl.quaveno.dashboardnative.ui.buildTimelineRows
import nl.quaveno.stubs.DashboardBackendStub
import nl.quaveno.stubs.HomeAssistantStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live states, controls, history and timeline through the view model against the Home Assistant stand-in. */
@RunWith(RobolectricTestRunner::class)
class DashViewModelTest {
    private lateinit var ha: HomeAssistantStub
    private lateinit var backend: DashboardBackendStub
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun vm(token: String = TOKEN): DashViewModel {
        startStandIns(token).let { ha = it.first; backend = it.second }
        return DashViewModel(app)
    }

    @After fun stop() { ha.stop(); backend.stop() }

    @Test fun serviceCallComesBackOverTheWebsocket() {
        val vm = vm()
        runBlocking { vm.start() }
        assertEquals("off", vm.states.value["light.veranda"])
        // Waits for the websocket subscription first, because a state change pushed before it
        // exists would be missed and the next wait would time out.
        waitFor { ha.subscriberCount == 1 }
        vm.callService("light", "turn_on", JSONObject().put("entity_id", "light.veranda"))
        waitFor { vm.states.value["light.veranda"] == "on" }
        waitFor { vm.actions.value.single().status == "ok" }
        assertEquals("light.veranda", ha.calls.single { it.first == "light.turn_on" }.second.getString("entity_id"))
    }

    @Test fun scriptsAndButtonsPostTheirService() {
        val vm = vm()
        vm.runScript("script.stop_50five_charging")
        vm.pressButton("button.volvo_v60_start_climatization")
        waitFor { vm.actions.value.size == 2 && vm.actions.value.all { it.status == "ok" } }
        assertEquals(setOf("script.turn_on" to "script.stop_50five_charging", "button.press" to "button.volvo_v60_start_climatization"),
            ha.calls.map { it.first to it.second.getString("entity_id") }.toSet())
    }

    @Test fun failedCallMarksItsActionAndNoTokenFetchesNothing() {
        val vm = vm(token = "wrong")
        vm.callService("lock", "lock", JSONObject().put("entity_id", "lock.volvo_v60_lock"))
        // With the wrong token the action ends as "fout", and its detail carries the HTTP status,
        // here 401.
        waitFor { vm.actions.value.single().status == "fout" }
        assertEquals("HTTP 401", vm.actions.value.single().detail)
        vm.settings.token = ""
        // With a blank token start fetches nothing, so states stay empty.
        runBlocking { vm.start() }
        assertTrue(vm.states.value.isEmpty())
    }

    @Test fun historyKeepsNumericPointsOnly() {
        val vm = vm()
        var pts: List<Pair<Long, Float>>? = null
        vm.fetchHistory("sensor.f1255_6_r_pc_current_outd_temp_bt1", 24) { pts = it }
        waitFor { pts != null }
        // Only numeric states become points, kept in the history's order.
        assertEquals(listOf(5.1f, 5.9f, 6.6f, 7.9f, 8.3f, 7.6f, 7.4f), pts!!.map { it.second })
        pts = null
        vm.fetchHistory("sensor.vocht_status", 24) { pts = it }
        waitFor { pts != null }
        // A sensor whose states aren't numbers yields at most one point.
        assertTrue(pts!!.size < 2)
    }

    @Test fun updateCheckComparesWithTheOwnVersion() {
        val vm = vm()
        runBlocking { vm.checkUpdate() }
        assertEquals("1.1", (vm.updateState.value as UpdateState.Available).info.versionName)
        backend.stop()
        runBlocking { vm.checkUpdate() }
        // With the backend gone the same check ends in Error.
        assertTrue(vm.updateState.value is UpdateState.Error)
    }

    @Test fun timelineRowsComeBackAndUnreachableServerGivesTheErrorText() {
        val vm = vm()
        var rows: List<String>? = null
        // The callback receives either events or an error text; events are turned into rows as the
        // screen does and flattened to "title: detail".
        fetchTimeline(vm) { ev, _ -> rows = ev?.let { buildTimelineRows(it) }?.map { "${it.title}: ${it.detail}" } }
        waitFor { rows != null }
        assertTrue(rows.toString(), "Veranda: aan → uit → aan" in rows!!)
        // The whole list is checked in order, with one lamp's on-off-on changes merged into a
        // single row.
        assertEquals(listOf("Veranda: uit", "Ventilatie: → laag", "Veranda: aan → uit → aan", "Ventilatie: → medium"), rows)
        ha.stop()
        var err: String? = null
        fetchTimeline(vm) { _, e -> err = e }
        waitFor { err != null }
        // With Home Assistant stopped, the callback gets an error text that starts with the
        // not-reachable message.
        assertTrue(err!!, err!!.startsWith("Home Assistant niet bereikbaar"))
    }
}
