package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.quaveno.dashboardnative.Metar

@Composable
private fun metarCatBadge(metar: Metar) = CatBadge(metar.cat)

// Flight-category filter: "alles" shows everything, "V" only VFR, "I" only IFR.
@Composable
private fun segmentRow(filterState: MutableState<String>) { var filter by filterState; Row(verticalAlignment = Alignment.Top) {
  // Selection is exact string equality, so a filter value other than these three codes leaves
  // every chip unselected.
  SegChip("Alles", filter=="alles") { filter = "alles" }; Spacer(Modifier.width(5.dp))
  SegChip("VFR",   filter=="V")     { filter = "V" };      Spacer(Modifier.width(5.dp))
  // Each tap writes filterState.value through the delegate, so every reader of this shared state
  // recomposes with the new code.
  SegChip("IFR",   filter=="I")     { filter = "I" }
} }
