package nl.quaveno.dashboardnative

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import nl.quaveno.dashboardnative.ui.AppTheme
import nl.quaveno.dashboardnative.ui.BosLightColors
import nl.quaveno.dashboardnative.ui.ThemeMode
import nl.quaveno.dashboardnative.ui.currentColors
import nl.quaveno.stubs.DashboardBackendStub
import nl.quaveno.stubs.HomeAssistantStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen from MainActivity, as a user taps it, against both stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DashScreenTest {
    /**
     * Empty rule, because ActivityScenario launches the activity itself; the rule only finds nodes
     * and taps them.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private var stands: Pair<HomeAssistantStub, DashboardBackendStub>? = null
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * With a synchronous executor, work the app enqueues is recorded at once, so
     * getWorkInfosForUniqueWork sees it in the same test.
     */
    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app,
        Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    @After fun stop() { stands?.let { it.first.stop(); it.second.stop() } }

    /**
     * With configured false nothing is started and the settings stay as a fresh test app has them,
     * which the tests expect to show the not-configured text.
     */
    private fun launch(configured: Boolean = true): ActivityScenario<MainActivity> {
        if (configured) stands = startStandIns()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Substring match, so a text such as "1 van 2" is also found inside a longer line.
     */
    private fun waitText(text: String) = settle { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Lets the main looper, Compose and the network run until [cond] holds. */
    private fun settle(cond: () -> Boolean) = try { waitFor { rule.waitForIdle(); cond() } } catch (e: IllegalStateException) {
        // waitFor reports its timeout by throwing IllegalStateException from check, so the
        // semantics tree is printed to depth 30 before rethrowing, which shows what was on screen
        // when the wait failed.
        println(rule.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(maxDepth = 30)); throw e }

    @Test fun everyTabFillsFromTheStandIns() {
        launch()
        waitText("1 van 2")                                    // Start: people at home
        rule.onNodeWithText("Huis").performClick(); waitText("Rolluik zolder 3"); waitText("37 actief")
        rule.onNodeWithText("Energie").performClick(); waitText("64%"); waitText("goedkoopst")
        rule.onNodeWithText("Tuin").performClick(); waitText("Waterpomp")
        rule.onNodeWithText("Auto's").performClick(); waitText("46 km elektrisch")
    }

    @Test fun launchAsksForTheNotificationPermission() {
        val scenario = launch(configured = false)
        waitText("niet geconfigureerd")
        // The launch requests exactly one permission, the notification one, even without settings;
        // comparing the whole list fails on any extra permission.
        scenario.onActivity { assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList()) }
    }

    @Test fun searchOpensItsTabAndBlankShowsNothing() {
        launch()
        waitText("1 van 2")
        // Three spaces count as blank, so no result row ending in "· Huis" may appear.
        rule.onNode(hasSetTextAction()).performTextInput("   ")
        assertTrue(rule.onAllNodesWithText(" · Huis", substring = true).fetchSemanticsNodes().isEmpty())
        rule.onNode(hasSetTextAction()).performTextReplacement("rolluik")
        // Tapping a result opens its tab, which is proven by the name of another shutter from the
        // Huis data.
        rule.onNodeWithText("Rolluiken · Huis").performClick()
        waitText("Rolluik voorkant 2")
    }

    @Test fun settingsSayNotConfiguredThenSaveAndSchedule() {
        launch(configured = false)
        waitText("niet geconfigureerd")
        val (ha, backend) = startStandIns(token = "").also { stands = it }
        // The trailing slash is typed on purpose, because the saved haUrl is asserted below to
        // equal the URL without it.
        rule.onNodeWithText("Home Assistant-URL").performTextReplacement(ha.url + "/")
        rule.onNodeWithText("Dashboard-backend-URL").performTextReplacement(backend.url)
        rule.onNodeWithText("Token").performTextReplacement(TOKEN)
        // The fourth toggle is picked by position, so reordering the settings switches breaks this
        // line.
        rule.onAllNodes(isToggleable())[3].performScrollTo().performClick()   // Deurbelmeldingen
        rule.onNodeWithText("Opslaan").performScrollTo().performClick()
        waitText("1 van 2")
        val s = Settings(app)
        assertEquals(ha.url, s.haUrl); assertEquals(TOKEN, s.token); assertTrue(s.notifyDoorbellEnabled)
        // Saving schedules the unique work "alert_watch", and exactly one entry must exist under
        // that name.
        settle { WorkManager.getInstance(app).getWorkInfosForUniqueWork("alert_watch").get().size == 1 }
    }

    @Test fun aControlReachesHomeAssistantAndTheNewStateShows() {
        val (ha, _) = startStandIns().also { stands = it }
        ActivityScenario.launch(MainActivity::class.java)
        waitText("1 van 2")
        rule.onNodeWithText("Tuin").performClick()
        waitText("Sproeier voor")
        rule.onAllNodesWithText("Open")[0].performClick()
        // The match is exact, not substring, so the "Open" buttons don't count; one node reading
        // "open" means the new state came back.
        settle { rule.onAllNodesWithText("open").fetchSemanticsNodes().size == 1 }
        assertEquals("open", ha.state("valve.sproeier_voor"))
        // single fails unless the valve service was called exactly once.
        assertEquals("valve.sproeier_voor", ha.calls.single { it.first == "valve.open_valve" }.second.getString("entity_id"))
        rule.onNodeWithText("Start").performClick()
        // The screen then shows the valve-without-pump advice, the same title RulesTest gets from
        // an opening valve.
        waitText("Klep open zonder pomp")
    }

    @Test fun cameraAsksHomeAssistantForTheStream() {
        launch()
        waitText("1 van 2")
        rule.onNodeWithText("Schuurtje").performScrollTo().performClick()
        waitText("Volledig scherm")
        // Waits until the loading text is gone, then checks that the no-stream fallback never
        // showed, so a stream came back.
        settle { rule.onAllNodesWithText("Stream ophalen", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(rule.onAllNodesWithText("Geen live beeld", substring = true).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Sluiten").performClick()
    }

    @Test fun historyTileAndTimelineOpenTheirDialogs() {
        launch()
        waitText("1 van 2")
        rule.onNodeWithText("BUITEN").performScrollTo().performClick()
        // These values match the outdoor-temperature points in DashViewModelTest: min is the first
        // point, max the fifth and now the last.
        waitText("nu 7,4° · min 5,1 · max 8,3")
        rule.onNodeWithText("Sluiten").performClick()
        rule.onNodeWithText("Tijdlijn van vandaag").performScrollTo().performClick()
        waitText("aan → uit → aan")
    }

    @Test fun themeFollowsTheSettings() {
        // Written before launch so the activity reads them when it starts; currentColors must then
        // hold the light palette of that theme.
        Settings(app).apply { themeMode = ThemeMode.LIGHT; appTheme = AppTheme.BOS }
        launch()
        rule.waitForIdle()
        assertEquals(BosLightColors, currentColors.value)
    }
}
