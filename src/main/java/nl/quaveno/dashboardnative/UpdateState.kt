/*
 * Models update-check states as a closed set: idle, checking, up to date, an available release, or
 * an error.
 */
package nl.quaveno.dashboardnative

sealed class UpdateState {
    object Idle      : UpdateState()
    object Checking  : UpdateState()
    object UpToDate  : UpdateState()
    /**
     * Only Available and Error carry data, and because the class is sealed a when over the states
     * needs no else branch.
     */
    data class Available(val info: UpdateInfo) : UpdateState()
    data class Error(val msg: String)          : UpdateState()
}
