package nl.quaveno.dashboardnative.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * DisposableEffect-result van de live-camera-dialoog: geeft de schermoriëntatie vrij,
 * alleen als fullscreen actief stond.
 */
private class OverviewActivityDisposable(
    private val activity: Activity?,
    private val fullscreenState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The orientation is reset only if fullscreen was active, so closing outside fullscreen
        // leaves it untouched.
        if (fullscreenState.value) {
            // Does nothing when activity is null.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
}
