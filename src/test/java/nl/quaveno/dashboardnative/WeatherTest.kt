package nl.quaveno.dashboardnative

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import nl.quaveno.stubs.DashboardBackendStub
import nl.quaveno.stubs.HomeAssistantStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Home and local weather, hourly forecast and METAR/TAF/NOTAM through the view model and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var ha: HomeAssistantStub
    private lateinit var backend: DashboardBackendStub
    private lateinit var vm: DashViewModel
    /**
     * Local date in the fixed yyyy-MM-dd form that the forecast entries carry, recomputed on each
     * read.
     */
    private val today get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Before fun setUp() {
        startStandIns().let { ha = it.first; backend = it.second }
        vm = DashViewModel(app)
    }

    @After fun stop() { ha.stop(); backend.stop() }

    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // Wrapped in Result so a callback that passes null still counts as answered; a bare T?
        // couldn't tell null from not yet called.
        var r: Result<T>? = null
        call { r = Result.success(it) }
        waitFor { r != null }
        return r!!.getOrThrow()
    }

    @Test fun homeWeatherAndForecastFollowTheStates() {
        runBlocking { vm.start() }
        // The current temperature is already there when start returns, as the raw state string.
        assertEquals("7.4", vm.weatherNow.value["temperature"])
        // The daily forecast arrives later, so it is polled for.
        waitFor { vm.weatherFc.value.isNotEmpty() }
        val first = vm.weatherFc.value.first()
        // The first day is labelled "vandaag" with today's date, and hi and lo are whole degrees.
        assertEquals(listOf("vandaag", "partlycloudy", 9, 3, today), listOf(first.day, first.cond, first.hi, first.lo, first.date))
        assertEquals("morgen", vm.weatherFc.value[1].day)
    }

    @Test fun locationWeatherReadsOpenMeteoThroughWmoCond() {
        // The permission and a last known network position are set on Robolectric's shadows, so
        // the view model finds a location without a real provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(
            LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 52.37; longitude = 4.89; time = 1 })
        vm.loadLocationWeather()
        waitFor { vm.locWeather.value != null }
        val w = vm.locWeather.value!!
        // Values are whole numbers, and the condition strings come through wmoCond.
        assertEquals(listOf(8, 6, 16, 78, "cloudy"), listOf(w.temp, w.feels, w.wind, w.hum, w.cond))
        assertEquals(listOf("cloudy", "rainy", "rainy", "sunny", "lightning-rainy"), w.days.map { it.cond })
        assertTrue(backend.requests().any { it.contains("latitude=52.37") })
        val hours = await<List<WxHour>?> { vm.fetchHourly(true, today, it) }!!
        // Hourly location data for today, with every entry on a whole hour.
        assertTrue(hours.isNotEmpty() && hours.all { it.hhmm.endsWith(":00") })
    }

    @Test fun hourlyFromHomeAssistantForOneDayAndNullWithoutData() {
        val hours = await<List<WxHour>?> { vm.fetchHourly(false, today, it) }!!
        assertTrue(hours.isNotEmpty())
        // Hour labels are unique within the day.
        assertEquals(hours.size, hours.map { it.hhmm }.distinct().size)
        // The location source gives null in this test, which sets up no location permission or
        // position.
        assertNull(await<List<WxHour>?> { vm.fetchHourly(true, today, it) })
        ha.stop()
        // With Home Assistant stopped, the same call ends in null instead of throwing.
        assertNull(await<List<WxHour>?> { vm.fetchHourly(false, today, it) })
    }

    @Test fun metarsAreDecodedFromTheRawReports() {
        val list = await<List<Metar>?> { vm.fetchMetars(it) }!!
        // Three stations in this order, each with the flight category decoded from its raw report.
        assertEquals(listOf("EHLE" to "VFR", "EHAM" to "IFR", "EHGG" to "VFR"), list.map { it.icao to it.cat })
        val m = list[0]
        // Decoded fields of the first report; cloud layers are joined with " · ", and a negative
        // elevation is kept as it is.
        assertEquals(listOf("240° 12 kt", 24, "wisselend 210°–280°", "Zicht 10 km of meer", "Weinig 2500 ft · Gebroken 4000 ft", 8, 3, 1012, -13),
            listOf(m.windTxt, m.gust, m.varWind, m.visTxt, m.cloudTxt, m.temp, m.dewp, m.altim, m.elevFt))
        // The report's age in minutes depends on the clock, so only a range is checked.
        assertTrue(m.ageMin!! in 20..80)
        assertEquals("Zicht 4500 m, lichte regen", list[1].visTxt)
    }

    @Test fun tafPeriodsAndNoTaf() {
        val t = await<TafDecoded?> { vm.fetchTaf("EHLE", it) }!!
        assertEquals(listOf("Basis", "Wordt", "Tijdelijk", "Kans 30% tijdelijk", "Vanaf"), t.periods.map { it.kind })
        // Validity spans exactly 24 hours.
        assertEquals(24 * 3_600_000L, t.validToMs!! - t.validFromMs!!)
        assertEquals("250° 15 kt, stoten 25 kt", t.periods[1].windTxt)
        assertEquals(listOf("Zicht 4000 m", "Gebroken 1400 ft", "buien regen"), t.periods[2].let { listOf(it.visTxt, it.cloudTxt, it.wxTxt) })
        // The fifth period, "Vanaf", starts 18 hours into the validity.
        assertEquals(t.validFromMs!! + 18 * 3_600_000L, t.periods[4].fromMs)
        // A station without a TAF gives null.
        assertNull(await<TafDecoded?> { vm.fetchTaf("EHGG", it) })
    }

    @Test fun metarDialogFiltersNotams() {
        // A test WorkManager is set up before MainActivity launches, as DashScreenTest does before
        // every launch.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ActivityScenario.launch(MainActivity::class.java)
        fun seen(text: String) = waitFor { rule.waitForIdle(); rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The condition text on the home weather card opens the weather dialog, which leads on to
        // the aviation section and a station.
        seen("Half bewolkt")
        rule.onNodeWithText("Half bewolkt", substring = true).performClick()
        rule.onNodeWithText("Luchtvaart", substring = true).performClick()
        seen("Lelystad (EHLE)")
        rule.onNodeWithText("Lelystad (EHLE)").performClick()
        // The first station shows its two NOTAMs and its TAF periods.
        seen("NOTAM · 2"); seen("RWY 05/23 CLSD"); seen("Kans 30% tijdelijk")
        // After choosing the first IFR station the count drops to one, and no PARACHUTE text may
        // be left on screen.
        rule.onAllNodesWithText("IFR")[0].performScrollTo().performClick()
        seen("NOTAM · 1"); seen("RWY 05/23 CLSD")
        assertTrue(rule.onAllNodesWithText("PARACHUTE", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
