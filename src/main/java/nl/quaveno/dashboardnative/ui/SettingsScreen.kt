/*
 * Shows an editable settings form whose fields start from `vm.settings` and are held as local
 * drafts, and writes them back only when Opslaan is pressed with two valid HH:mm times. After
 * writing back it calls `onSaved`. The update section follows `vm.updateState`: the search button
 * starts `vm.checkUpdate()` in a coroutine, and the new state comes back through that flow. When
 * an update is available, a download button opens its URL in another app.
 */
package nl.quaveno.dashboardnative.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import nl.quaveno.dashboardnative.DashViewModel
import nl.quaveno.dashboardnative.UpdateState

/**
 * Matches 24-hour times with a two-digit hour, 00:00 to 23:59. `Regex.matches` needs the whole
 * string to match, so "18:00" passes while "8:00", "24:00" and "18:00 " fail.
 */
private val HHMM = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")

/**
 * A full-width single-line text field. The caller owns the value, so typed text only appears if
 * `onChange` writes it back into state.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(vertical = 4.dp), label = { Text(label) }, singleLine = true)

@Composable
private fun Toggle(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes all leftover width through `weight(1f)`, which pushes the switch to the
    // right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = Col.text, fontSize = 15.sp)
        Switch(on, onChange)
    }
}

/** Eén keuze uit [options], als rij knoppen. */
@Composable
private fun <T> Choice(options: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), Arrangement.spacedBy(6.dp)) {
        // Every option gets an equal-width button. The picked one is shown in blue, found by `==`
        // against `selected`, and the rest are muted. If `selected` is not in the list, no button
        // is highlighted.
        options.forEach { o -> Btn(label(o), { onPick(o) }, if (o == selected) Col.blue else Col.muted, Modifier.weight(1f)) }
    }
}

/** Instellingen: verbinding, meldingen, weergave en app-update. Opslaan plant de achtergrondtaken opnieuw. */
@Composable
fun SettingsScreen(vm: DashViewModel, onSaved: () -> Unit, onClose: () -> Unit) {
    // The settings object is read on each composition, but the drafts below copy its values only
    // on the first one, because `remember` has no key.
    val st = vm.settings
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each draft is edited freely and reaches `st` only inside the Opslaan handler. The Terug
    // button writes nothing back.
    var haUrl by remember { mutableStateOf(st.haUrl) }
    var baseUrl by remember { mutableStateOf(st.baseUrl) }
    var token by remember { mutableStateOf(st.token) }
    var waste by remember { mutableStateOf(st.notifyWasteEnabled) }
    var wasteTime by remember { mutableStateOf(st.notifyWasteTime) }
    var morning by remember { mutableStateOf(st.notifyMorningEnabled) }
    var morningTime by remember { mutableStateOf(st.notifyMorningTime) }
    var ai by remember { mutableStateOf(st.notifyAiEnabled) }
    var doorbell by remember { mutableStateOf(st.notifyDoorbellEnabled) }
    var metarUk by remember { mutableStateOf(st.metarUk) }
    var mode by remember { mutableStateOf(st.themeMode) }
    var theme by remember { mutableStateOf(st.appTheme) }
    var chart by remember { mutableStateOf(st.aiChartStyle) }
    // The slider works on a Float, so the stored Int percent is widened here and rounded back on
    // save; for example 37.6 is saved as 38.
    var barWidth by remember { mutableStateOf(st.aiChartBarWidthPercent.toFloat()) }
    val update by vm.updateState.collectAsState()
    // Recomputed on every recomposition from the drafts. A malformed time blocks saving even when
    // its notification toggle is off.
    val timesOk = HHMM.matches(wasteTime) && HHMM.matches(morningTime)
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Instellingen", color = Col.text, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        // This check reads the stored settings, not the drafts, so the warning stays until a save
        // has changed what `configured` sees.
        if (!st.configured) Text("De app is niet geconfigureerd: vul de Home Assistant-URL en het token in.",
            color = Col.amber, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
        SectionTitle("Verbinding")
        Field("Home Assistant-URL", haUrl) { haUrl = it }
        Field("Dashboard-backend-URL", baseUrl) { baseUrl = it }
        Field("Token", token) { token = it }
        SectionTitle("Meldingen")
        Toggle("Afvalmelding", waste) { waste = it }
        Field("Tijd afvalmelding (HH:mm)", wasteTime) { wasteTime = it }
        Toggle("Ochtendoverzicht", morning) { morning = it }
        Field("Tijd ochtendoverzicht (HH:mm)", morningTime) { morningTime = it }
        Toggle("AI-meldingen", ai) { ai = it }
        Toggle("Deurbelmeldingen", doorbell) { doorbell = it }
        SectionTitle("Weergave")
        // The `when` covers the three ThemeMode values named here, which give the Dutch button
        // labels.
        Choice(ThemeMode.entries, mode, { when (it) { ThemeMode.SYSTEM -> "Systeem"; ThemeMode.LIGHT -> "Licht"; ThemeMode.DARK -> "Donker" } }) { mode = it }
        Choice(AppTheme.entries, theme, { it.label }) { theme = it }
        Choice(AiChartStyle.entries, chart, { if (it == AiChartStyle.BARS) "Staven" else "Lijn" }) { chart = it }
        Text("Balkbreedte AI-grafiek: ${barWidth.roundToInt()}%", color = Col.muted, fontSize = 13.sp)
        // The slider keeps values between 10 and 100 percent.
        Slider(barWidth, { barWidth = it }, valueRange = 10f..100f)
        Toggle("METAR-titels met ICAO-code voorop", metarUk) { metarUk = it }
        if (!timesOk) Text("Tijden als HH:mm, bijvoorbeeld 18:00.", color = Col.red, fontSize = 13.sp)
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), Arrangement.spacedBy(9.dp)) {
            Btn("Opslaan", {
                // With an invalid time the button does nothing; the red hint above is the only
                // feedback.
                if (timesOk) {
                    // All drafts are written to `st` before `onSaved()` runs, so whatever
                    // `onSaved` does already sees the new values.
                    st.haUrl = haUrl; st.baseUrl = baseUrl; st.token = token
                    st.notifyWasteEnabled = waste; st.notifyWasteTime = wasteTime
                    st.notifyMorningEnabled = morning; st.notifyMorningTime = morningTime
                    st.notifyAiEnabled = ai; st.themeMode = mode; st.appTheme = theme
                    st.notifyDoorbellEnabled = doorbell; st.metarUk = metarUk
                    st.aiChartStyle = chart; st.aiChartBarWidthPercent = barWidth.roundToInt()
                    onSaved()
                }
            }, Col.green, Modifier.weight(1f))
            Btn("Terug", onClose, Col.muted, Modifier.weight(1f))
        }
        SectionTitle("App-update")
        // Binding `update` to a local `val` lets the `is` branches smart-cast it, so they can read
        // `msg` and `info`.
        when (val u = update) {
            UpdateState.Idle -> {}
            UpdateState.Checking -> Text("Controleren…", color = Col.muted2, fontSize = 13.sp)
            UpdateState.UpToDate -> Text("De app is up-to-date.", color = Col.green, fontSize = 13.sp)
            is UpdateState.Error -> Text("Controle mislukt: ${u.msg}", color = Col.red, fontSize = 13.sp)
            is UpdateState.Available -> Column {
                Text("Versie ${u.info.versionName} is beschikbaar", color = Col.amber, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                if (u.info.notes.isNotBlank()) Text(u.info.notes, color = Col.muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Hands `info.url` to whichever app handles ACTION_VIEW for that URI, starting it
                // from the composition's context.
                Btn("Downloaden", { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.info.url))) }, Col.blue)
            }
        }
        Spacer(Modifier.height(6.dp))
        // The check runs in the screen's composition scope, so leaving the screen cancels a check
        // still in progress.
        Btn("Zoek naar updates", { scope.launch { vm.checkUpdate() } }, Col.blue)
        Spacer(Modifier.height(30.dp))
    }
}
