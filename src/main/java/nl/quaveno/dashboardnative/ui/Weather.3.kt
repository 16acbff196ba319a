package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.quaveno.dashboardnative.DashViewModel
import nl.quaveno.dashboardnative.WxDay
import nl.quaveno.dashboardnative.WxHour

@Composable
private fun HourlyDialog(model: DashViewModel, day: WxDay, here: Boolean, label: String, onDismiss: () -> Unit) {
    val date = day.date
    // null = nog laden, anders het (mogelijk lege) uurvoorspel. Gekeyd op de dag.
    val hours = remember(date) { mutableStateOf<List<WxHour>?>(null) }
    // Keyed on date like hours, so switching days resets the no-data flag along with the list.
    val noData = remember(date) { mutableStateOf(false) }
    // Re-runs the fetch whenever date changes.
    LaunchedEffect(date) {
        // date!! throws if the day has no date. The callback's null list means "no data", distinct
        // from an empty list, which still draws an (empty) chart.
        model.fetchHourly(here, date!!) { list -> hours.value = list; noData.value = (list == null) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Sluiten") } },
        title = { Text("Weer per uur · ${day.day} · $label", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
        text = {
            val hs = hours.value
            when {
                // noData must be tested before hs == null: a failed fetch leaves hours at null, so
                // checking hours first would show the spinner forever.
                noData.value -> Text("Geen uurdata op dit moment", fontSize = 13.sp)
                hs == null   -> Row { CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Col.accent); Spacer(Modifier.width(8.dp)); Text("Laden…", fontSize = 13.sp) }
                else -> DrawHourChart(hs, Modifier.fillMaxWidth().padding(vertical = 4.dp))
            }
        },
        containerColor = Col.bg2, titleContentColor = Col.text,
    )
}
