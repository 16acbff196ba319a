/*
 * Updates the selected history index while the pointer drags sideways, and uses only the
 * horizontal position.
 */
package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.handleHistoryDrags(
    minT: Long,
    range: Float,
    data: List<Pair<Long, Float>>,
    selected: MutableState<Int?>,
) {
    // Runs on every drag move, and the drag amount is ignored.
    detectHorizontalDragGestures { change, _ ->
        selected.value = nearest(minT, range, data, change.position.x, size.width.toFloat())
    }
}
