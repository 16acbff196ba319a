package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Close label for stat dialogs, held as one shared composable.
 */
internal object `ComposableSingletons$StatDisplayKt` {
  internal val `lambda$1932050165`: @Composable RowScope.() -> Unit = {
      Text("Sluiten", color = Col.blue)
  }
}
