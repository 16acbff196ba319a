package nl.quaveno.dashboardnative.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/** DisposableEffect-result: geeft de ExoPlayer vrij bij dispose. */
private class OverviewPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // After release the player cannot be used again, so a new one is needed after
        // recomposition.
        player.release()
    }
}
