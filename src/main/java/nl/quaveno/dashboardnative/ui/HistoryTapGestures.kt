/*
 * Sets the selected history index from a single tap by passing its x position and the pointer area
 * width to nearest.
 */
package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.handleHistoryTaps(
    minT: Long,
    range: Float,
    data: List<Pair<Long, Float>>,
    selected: MutableState<Int?>,
) {
    detectTapGestures { o ->
        selected.value = nearest(minT, range, data, o.x, size.width.toFloat())
    }
}
