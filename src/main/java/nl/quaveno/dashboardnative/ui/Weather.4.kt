package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Either end may be null: listOfNotNull drops it, so one known end shows alone without the dash,
 * and two nulls give an empty string. The start passes false for avTime's fourth argument; the end
 * uses its default.
 */
private fun avRange(from: Long?, to: Long?, utc: Boolean, pattern: String): String {
    val a = avTime(from, utc, pattern, false)
    val b = avTime(to, utc, pattern)
    return listOfNotNull(a, b).joinToString(" – ")
}

@Composable
private fun SegChip(label: String, on: Boolean, onClick: () -> Unit) {
    // Clip comes before background so the fill is rounded; padding comes after hapticClickable so
    // the touch area includes it.
    Text(
        label,
        fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
        color = if (on) Col.bg else Col.muted,
        modifier = Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (on) Col.blue else Col.bg)
            .border(1.dp, if (on) Col.blue else Col.line2, RoundedCornerShape(7.dp))
            .hapticClickable(onClick)
            .padding(horizontal = 9.dp, vertical = 4.dp),
    )
}

@Composable
private fun MRow(key: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed key width keeps all values in one column; Top alignment keeps the key on the
        // first line of a wrapped value.
        Text(
            key, modifier = Modifier.width(104.dp), color = Col.muted2, fontSize = 12.sp,
        )
        Text(
            value, modifier = Modifier.weight(1f), color = Col.text, fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun MSection(title: String, action: (@Composable () -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the optional action to the right edge.
        Text(
            title, modifier = Modifier.weight(1f), color = Col.text, fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        action?.invoke()
    }
    Divider(); Spacer(Modifier.height(4.dp))
}

// Kleur volgt de flight-category.
@Composable
private fun CatBadge(cat: String) {
    // Matching is exact and case-sensitive; any other string is shown in purple.
    val c = when (cat) {
        "IFR" -> Col.red; "MVFR" -> Col.blue; "VFR" -> Col.green; else -> Col.purple
    }
    Text(
        cat, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, color = Col.bg,
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(c)
            .padding(horizontal = 7.dp, vertical = 2.dp),
    )
}
