package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.quaveno.dashboardnative.DashViewModel
import nl.quaveno.dashboardnative.Metar

@Composable
private fun MetarDialog(model: DashViewModel, onDismiss: () -> Unit) {
    // Null means the fetch has not answered yet; an empty list means it answered with no stations.
    // The list shows a different message for each.
    var stations by remember { mutableStateOf<List<Metar>?>(null) }
    var selected by remember { mutableStateOf<Metar?>(null) }
    // Voorkeur voorop (gewenst); wordt bijgewerkt als gebruiker wisselt.
    var utc by remember { mutableStateOf(model.settings.metarUtc) }

    // Keyed on Unit, so the fetch runs once while the dialog stays composed. Recompositions and
    // LT/UTC switches do not refetch.
    LaunchedEffect(Unit) { model.fetchMetars { stations = it } }

    // Copies the delegated state into a local so the null checks below smart-cast it, and
    // MetarText receives a non-null station.
    val metar = selected
    AlertDialog(
        // In een kaart: terug naar het overzicht (niet sluiten); in het overzicht: sluiten.
        onDismissRequest = { if (selected != null) selected = null else onDismiss() },
        confirmButton = {
        Box(Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.systemBars)) {
            // Unlike a back press or outside tap, this button always closes the whole dialog, even
            // from the detail view.
            TextButton(modifier = Modifier.align(Alignment.CenterEnd), onClick = onDismiss)
            {
                Text("Sluiten")
            }
        }
    },
        title = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back arrow only appears in the detail view and returns to the overview without
            // closing.
            if (metar != null) {
                Icon(
                    Icons.AutoMirrored.Rounded.ArrowBack,
                    "Terug",
                    tint = Col.muted,
                    modifier = Modifier
                        .padding(end = 10.dp)
                        .size(22.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .hapticClickable { selected = null },
                )
            }
            val heading = metar?.name ?: "Luchtvaartweer"
            Text(
                heading,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // Sets both the local state, which triggers recomposition, and the stored setting, so
            // the choice is kept for the next dialog.
            SegChip("LT", !utc) { utc = false; model.settings.metarUtc = false }
            Spacer(Modifier.width(5.dp))
            SegChip("UTC", utc) { utc = true; model.settings.metarUtc = true }
        }
    },
        text = {
        // Overzicht van stations, of de details van het gekozen station.
        Box(Modifier.fillMaxWidth()) {
            if (metar == null) {
                // The height cap plus scrolling keeps a long station list from stretching the
                // dialog.
                Column(
                    Modifier
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (stations == null) Text("Laden…", color = Col.muted)
                    else if (stations!!.isEmpty()) Text(
                        "Geen METAR beschikbaar.",
                        color = Col.bad
                    )
                    else stations!!.forEach { st ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .border(1.dp, Col.line, RoundedCornerShape(10.dp))
                                .hapticClickable { selected = st }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            Text(
                                metarTitle(st, uk = model.settings.metarUk),
                                fontWeight = FontWeight.Bold,
                                fontSize = 14.sp
                            )
                            Text(
                                metarShort(st),
                                color = Col.muted,
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.5.sp
                            )
                            // A missing observation time is passed as 0 instead of hiding the
                            // line.
                            Text(
                                metarAgo(st.obs ?: 0, utc).uppercase(),
                                color = Col.text.copy(alpha = 0.85f),
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            } else {
                // The detail view uses the same 300 dp cap and scrolls on its own, so the dialog
                // keeps its size when switching views.
                Column(
                    Modifier
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    MetarText(metar, model, utc, stations, selected)
                }
            }
        }
    },
        containerColor = Col.bg2,
        titleContentColor = Col.text,
    )
}
