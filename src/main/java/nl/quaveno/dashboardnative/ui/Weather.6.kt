package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Navigation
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.quaveno.dashboardnative.DashViewModel
import nl.quaveno.dashboardnative.Metar

// ---------- METAR chip -> gedetailleerd (decoded) + TAF/NOTAM links ----------
@Composable
private fun MetarDialog(model: DashViewModel) {
    // The selected field switches the body from the list to the detail view. Both dismiss paths
    // reset it to null, so the dialog always reopens on the list.
    var sel by remember { mutableStateOf<Metar?>(null) }
    val metars by model.metars
    var showMap by remember { mutableStateOf(false) }
    // Fetches only when nothing has been loaded yet, so reopening the dialog keeps the data it
    // already has. It runs once each time the dialog enters composition.
    LaunchedEffect(Unit) { if (model.metars.value == null) model.refreshMetars() }
    // Copied into a local val because the delegated state var cannot be smart-cast to non-null in
    // the check below.
    val cur = sel
    AlertDialog(
        onDismissRequest = { model.showMetars.value = false; sel = null },
        confirmButton = { TextButton(onClick = { model.showMetars.value = false; sel = null }) { Text("Sluiten", color = Col.blue) } },
        containerColor = Col.card,
        title = { Row(verticalAlignment = Alignment.CenterVertically) {
            Text("EHLE / EHEH — Eelde & Lelystad", color = Col.text, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
            val t = model.tafTxt.value ?: ""
            // A null TAF and a TAF with no extractable time both fall back to the placeholder
            // text.
            Text("TAF ${extractTimeZ(t).ifEmpty { "kis.…" }}", color = Col.muted2, fontSize = 11.sp)
        } },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (cur != null) MetarDetail(model, cur, showMap)
                else {
                    val list = metars
                    // null means still loading, while an empty list means the fetch returned
                    // nothing, so only the empty case shows the connection hint.
                    if (list == null) Text("METAR/TAF ophalen…", color = Col.muted2, fontSize = 13.sp)
                    else if (list.isEmpty()) Text("Geen data — controleer de internetverbinding.", color = Col.muted2, fontSize = 13.sp)
                    else list.forEach { m ->
                        Column(
                            Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(12.dp))
                                .background(Col.bg).border(1.dp, if (m.icao == "EHLE") Col.amber.copy(alpha = 0.45f) else Col.line, RoundedCornerShape(12.dp))
                                .hapticClickable { sel = m }.padding(12.dp)
                        ) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(m.name, color = Col.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, modifier = Modifier.weight(1f))
                                Text(m.icao, color = Col.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 6.dp))
                                CatBadge(m.cat)
                            }
                            Row(Modifier.fillMaxWidth().padding(top = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The arrow is rotated by the wind direction plus 180°, so it
                                // points the way the wind blows rather than where it comes from.
                                // For example, wind from 270° rotates the arrow 90°, to the right.
                                // It is hidden when wdir is null.
                                m.wdir?.let { d -> Icon(Icons.Rounded.Navigation, null, Modifier.size(15.dp).rotate((d + 180) % 360f), tint = Col.blue) }
                                Text(m.windTxt, color = Col.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 5.dp).weight(1f))
                                m.altim?.let { Text("$it hPa", color = Col.text, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 10.dp)) }
                                m.temp?.let { Text("${it}°C", color = Col.text, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
                            }
                            Row(Modifier.fillMaxWidth().padding(top = 5.dp), verticalAlignment = Alignment.Top) {
                                // The " · " separator is added only when there is visibility text,
                                // so cloud-only rows have no trailing dot.
                                val desc = m.cloudTxt + (if (m.visTxt.isNotBlank()) " · ${m.visTxt}" else "")
                                Text(desc, color = Col.muted, fontSize = 12.sp, modifier = Modifier.weight(1f))
                                // Shows the age with a ′ mark and is left out entirely when the
                                // age is unknown.
                                m.ageMin?.let { Text("${it}′", color = Col.muted2, fontSize = 11.sp) }
                            }
                        }
                    }
                    Text("Tik een veld voor decoded METAR · TAF · NOTAM", color = Col.muted2, fontSize = 10.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
        }
    )
}
