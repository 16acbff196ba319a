package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Klikbaar met een korte trilling. */
fun Modifier.hapticClickable(onClick: () -> Unit): Modifier = composed {
    val haptic = LocalHapticFeedback.current
    clickable { haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove); onClick() }
}

/** Dunne scheidingslijn in de lijnkleur van het thema. */
@Composable
fun Divider() = HorizontalDivider(thickness = 1.dp, color = Col.line)

@Composable
fun SectionTitle(title: String) {
    Text(title.uppercase(), modifier = Modifier.padding(top = 22.dp, bottom = 8.dp), color = Col.muted2,
        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
}

/** Kaart met de achtergrond en rand van StatTile. */
@Composable
fun DCard(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Col.bg2)
        .border(1.dp, Col.line, RoundedCornerShape(16.dp)).padding(14.dp), content = content)
}

/** Label links, waarde rechts, met een lijn eronder (zoals InfoRowHist, zonder historie). */
@Composable
fun InfoRow(label: String, value: String, valueColor: Color = Col.text) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = Col.muted, fontSize = 15.sp)
        Text(value, color = valueColor, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
    Divider()
}

/** Knop in de accentkleur [color]. */
@Composable
fun Btn(label: String, onClick: () -> Unit, color: Color, modifier: Modifier = Modifier) {
    Text(label, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        maxLines = 1, modifier = modifier.height(44.dp).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = .12f))
            .border(1.dp, color.copy(alpha = .45f), RoundedCornerShape(12.dp)).hapticClickable(onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp))
}
