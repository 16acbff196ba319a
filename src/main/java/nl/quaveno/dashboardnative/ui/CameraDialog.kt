package nl.quaveno.dashboardnative.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import nl.quaveno.dashboardnative.DashViewModel

/** Live beelden van één camera: Home Assistant geeft via camera/stream het adres, ExoPlayer speelt het af. */
@Composable
fun CameraDialog(vm: DashViewModel, eid: String, label: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // Null while asking Home Assistant; "" when it gave no stream.
    var url by remember(eid) { mutableStateOf<String?>(null) }
    val fullscreen = remember { mutableStateOf(false) }
    LaunchedEffect(eid) { vm.cameraStream(eid) { url = it ?: "" } }
    DisposableEffect(Unit) { OverviewActivityDisposable(ctx as? Activity, fullscreen) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Sluiten", color = Col.blue) } },
        dismissButton = {
            TextButton(onClick = {
                fullscreen.value = !fullscreen.value
                (ctx as? Activity)?.requestedOrientation = if (fullscreen.value) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                                                           else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }) { Text(if (fullscreen.value) "Normaal" else "Volledig scherm", color = Col.muted) }
        },
        title = { Text(label, color = Col.text) },
        text = {
            Box(Modifier.fillMaxWidth().height(if (fullscreen.value) 320.dp else 200.dp), contentAlignment = Alignment.Center) {
                when (val u = url) {
                    null -> Text("Stream ophalen…", color = Col.muted2, fontSize = 13.sp)
                    "" -> Text("Geen live beeld van Home Assistant.", color = Col.red, fontSize = 13.sp)
                    else -> Column { LivePlayer(u) }
                }
            }
        },
        containerColor = Col.bg2,
    )
}

@Composable
private fun LivePlayer(url: String) {
    val ctx = LocalContext.current
    val player = remember(url) {
        ExoPlayer.Builder(ctx).build().apply { setMediaItem(MediaItem.fromUri(url)); playWhenReady = true; prepare() }
    }
    DisposableEffect(player) { OverviewPlayerDisposable(player) }
    AndroidView({ PlayerView(it).apply {
        this.player = player
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    } }, Modifier.fillMaxWidth().height(300.dp))
}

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

/** DisposableEffect-result: geeft de ExoPlayer vrij bij dispose. */
private class OverviewPlayerDisposable(private val player: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        // After release the player cannot be used again, so a new one is needed after
        // recomposition.
        player.release()
    }
}
