package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Two identical close-button labels, each held as its own lambda.
 */
internal object `ComposableSingletons$WeatherKt` {
  internal val `lambda$405950111`: @Composable RowScope.() -> Unit = {
      Text("Sluiten", color = Col.blue)
  }

  internal val `lambda$-1649435665`: @Composable RowScope.() -> Unit = {
      Text("Sluiten", color = Col.blue)
  }
}
