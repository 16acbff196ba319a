package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed labels for timeline dialog buttons, kept as single shared lambdas.
 */
internal object `ComposableSingletons$TimelineDialogKt` {
  internal val `lambda$-1140730808`: @Composable RowScope.() -> Unit = {
      Text("Sluiten", color = Col.blue)
  }

  internal val `lambda$-1725502458`: @Composable RowScope.() -> Unit = {
      Text("Verversen", color = Col.muted)
  }

  /**
   * No RowScope receiver, so it can be used outside a button row.
   */
  internal val `lambda$-1709921567`: @Composable () -> Unit = {
      Text("Vandaag", color = Col.text)
  }
}
