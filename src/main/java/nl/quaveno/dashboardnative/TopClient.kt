package nl.quaveno.dashboardnative

/** Netwerkclient met verbruik in GB — puur voor de weergave. */
data class TopClient(val name: String, val ip: String, val gb: Float, val wired: Boolean)
