/*
 * Holds fiveState's result; plugged is null unless power exceeds 100 W.
 */
package nl.quaveno.dashboardnative.ui

internal data class FiveState(
  val card: String,
  val pas: String,
  val powerW: Float,
  val charging: Boolean,
  val plugged: String?,
)
