package nl.quaveno.dashboardnative

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import nl.quaveno.stubs.DashboardBackendStub
import nl.quaveno.stubs.HomeAssistantStub
import org.robolectric.Shadows.shadowOf

const val TOKEN = "test-token"

/** Both stand-ins on loopback, and the app's settings pointed at them as the settings screen would. */
fun startStandIns(token: String = TOKEN): Pair<HomeAssistantStub, DashboardBackendStub> {
    val ha = HomeAssistantStub(TOKEN).start()
    val backend = DashboardBackendStub().start()
    Settings(ApplicationProvider.getApplicationContext()).apply { haUrl = ha.url; baseUrl = backend.url; this.token = token }
    return ha to backend
}

/** Runs the main looper until [cond] holds (network callbacks post to it), or fails after [ms]. */
fun waitFor(ms: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        shadowOf(Looper.getMainLooper()).idle()
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(15)
    }
}
