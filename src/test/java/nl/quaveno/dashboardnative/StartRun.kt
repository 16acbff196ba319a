/*
 * Runs as a single JUnit method so the ordinary test runner can start it, and it asserts nothing;
 * the printed output and the PNG files are its only results. The tall screen qualifier lets one
 * shot hold more of each tab, and native graphics mode makes drawing the decor view produce real
 * pixels. It uses no WorkManager test setup, so the app's own scheduling is what gets reported at
 * the end.
 */
package nl.quaveno.dashboardnative

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import nl.quaveno.stubs.DashboardBackendStub
import nl.quaveno.stubs.HomeAssistantStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (CI runs only *Test): both stand-ins on loopback with their
 * data files (-Dha.data, -Dbackend.data), MainActivity with haUrl/baseUrl/token pointed at them, the
 * real startApp path, then each tab tapped as a user would; prints its text and saves a PNG per tab
 * in target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp-xhdpi")
class StartRun {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun run() {
        val app: Application = ApplicationProvider.getApplicationContext()
        // The data file comes from the system property, or else from the default path relative to
        // the working directory.
        val ha = HomeAssistantStub("dev-token", System.getProperty("ha.data")?.let(::File) ?: File("stubs/data/home-assistant.json")).start()
        val backend = DashboardBackendStub(System.getProperty("backend.data")?.let(::File) ?: File("stubs/data/dashboard-backend.json")).start()
        println("Home Assistant stand-in: ${ha.url}\nDashboard backend stand-in: ${backend.url}")
        Settings(app).apply { haUrl = ha.url; baseUrl = backend.url; token = "dev-token" }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        val shots = File("target/screens").apply { mkdirs() }
        listOf("Start", "Huis", "Energie", "Tuin", "Auto's").forEachIndexed { i, tab ->
            rule.onNodeWithText(tab).performClick()
            // Let the stand-ins answer: the network posts its results to the main looper.
            repeat(40) { rule.waitForIdle(); Thread.sleep(25) }
            // The fixed wait above lasts at least 40 × 25 ms = 1 s, and an answer that arrives
            // later may be missing from this print.
            println("\n===== $tab =====")
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
            scenario.onActivity { a ->
                val v = a.window.decorView
                // The bitmap takes the decor view's laid-out size, so drawing into it captures the
                // whole window.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                // Files are numbered in tab order and the apostrophe is dropped, so "Auto's" is
                // saved as 4-Autos.png.
                File(shots, "$i-${tab.replace("'", "")}.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("\nService calls received by Home Assistant: ${ha.calls.map { it.first }}")
        println("Scheduled work: " + listOf("alert_watch", "waste_reminder", "morning_summary").associateWith {
            // get() blocks on each query, and a name that was never scheduled gives an empty state
            // list.
            androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get().map { w -> w.state } })
        println("Posted to the backend: ${backend.posted.map { it.first }}")
        ha.stop(); backend.stop()
    }

    private fun printTexts(n: SemanticsNode) {
        // Editable text comes first, then the plain text values, joined on one line; a node with
        // neither prints nothing.
        val t = (n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { listOf(it) } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList())
        if (t.isNotEmpty()) println(t.joinToString(" | "))
        // Recurses depth-first through the children, so the texts print in tree order.
        n.children.forEach { printTexts(it) }
    }
}
