package nl.quaveno.dashboardnative

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import nl.quaveno.dashboardnative.ui.PriceChart
import nl.quaveno.stubs.DashboardBackendStub
import nl.quaveno.stubs.HomeAssistantStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Energie and Huis data sets through the view model and the backend stand-in, and the price chart's indices. */
@RunWith(RobolectricTestRunner::class)
class EnergyTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var ha: HomeAssistantStub
    private lateinit var backend: DashboardBackendStub
    private lateinit var vm: DashViewModel

    @Before fun setUp() {
        startStandIns().let { ha = it.first; backend = it.second }
        vm = DashViewModel(app)
    }

    @After fun stop() { ha.stop(); backend.stop() }

    @Test fun pricesPlanLedgerAndCostsLoad() {
        runBlocking { vm.loadEnergy() }
        val prices = vm.priceForecast.value
        assertEquals(37, prices.size)
        // Every slot starts exactly 3,600,000 ms (one hour) after the one before it.
        assertTrue(prices.zipWithNext().all { (a, b) -> b.first - a.first == 3_600_000L })
        assertEquals(setOf("low", "normal", "high"), prices.map { it.third }.toSet())
        assertEquals(setOf("idle", "charge", "discharge"), vm.aiPlan.value.map { it.action }.toSet())
        // The ledger's first entry has no expected value.
        assertEquals(14, vm.aiLedger.value.size); assertNull(vm.aiLedger.value.first().expected)
        assertEquals(401, vm.kosten.value.size)
    }

    @Test fun networkAndThreatsNewestFirst() {
        runBlocking { vm.loadThreats() }
        val u = vm.unifi.value!!
        // The last top client is shown as "?".
        assertEquals(listOf(37, 4, "?"), listOf(u.clientsActive, u.topClients.size, u.topClients.last().name))
        // Threats come newest first, which puts the high one before the medium one.
        assertEquals(listOf("high", "medium"), vm.threats.value.map { it.severity })
    }

    @Test fun failedFetchesLeaveTheEmptyStates() {
        backend.stop()
        runBlocking { vm.loadEnergy(); vm.loadThreats() }
        assertTrue(vm.priceForecast.value.isEmpty() && vm.aiPlan.value.isEmpty() && vm.kosten.value.isEmpty())
        // The network summary stays null, not an empty object.
        assertNull(vm.unifi.value)
    }

    @Test fun priceChartMarksNowCheapestAndPeak() {
        // Start of the current hour in local time, so the slot at hour is the one already running.
        val hour = Calendar.getInstance().apply { set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val h = 3_600_000L
        // Two cheapest and two peaks: the earliest of each wins; "now" is the last slot already started.
        val series = listOf(Triple(hour - 2 * h, 0.30f, "high"), Triple(hour, 0.22f, "normal"), Triple(hour + h, 0.10f, "low"),
            Triple(hour + 2 * h, 0.30f, "high"), Triple(hour + 3 * h, 0.10f, "low"))
        // setContent replaces the activity's screen with the chart alone, so the texts below can
        // only come from it.
        ActivityScenario.launch(MainActivity::class.java).onActivity { it.setContent { PriceChart(series) } }
        rule.waitForIdle()
        // The current slot's price is shown with three decimals and a decimal comma.
        rule.onNodeWithText("€0,220/kWh").assertExists()
        fun hhmm(t: Long) = Calendar.getInstance().apply { timeInMillis = t }.let { "%02d:%02d".format(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }
        // Cheapest is hour+h at 0.10, which beats the later tie; peak is hour-2h at 0.30, a slot
        // already past, so past slots still count for the peak.
        rule.onNodeWithText("goedkoopst ${hhmm(hour + h)} €0,100 · duurst ${hhmm(hour - 2 * h)} €0,300").assertExists()
        // Exactly one "nu" marker, on the slot at hour.
        assertEquals(1, rule.onAllNodesWithText("nu").fetchSemanticsNodes().size)
    }
}
