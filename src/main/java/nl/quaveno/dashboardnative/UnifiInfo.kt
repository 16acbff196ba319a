/*
 * Holds one immutable snapshot of network status: uplink, client counts, gateway health, device
 * counts, throughput and top clients.
 */
package nl.quaveno.dashboardnative

data class UnifiInfo(
    val wanOk: Boolean,
    val wanIp: String,
    val isp: String,
    val latency: Int?,
    val clientsActive: Int,
    val clientsWifi: Int,
    val clientsLan: Int,
    val gwName: String,
    val gwModel: String,
    val gwVersion: String,
    val gwCpu: Int?,
    val gwMem: Int?,
    val gwUptime: Long,
    val gwTemp: Int?,
    val gwUpgrade: Boolean,
    val aps: Int,
    val switches: Int,
    val offline: Int,
    val rxMbps: Float?,
    val txMbps: Float?,
    val topClients: List<TopClient>,
)
