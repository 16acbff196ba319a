package nl.quaveno.dashboardnative

/**
 * Only an exact "on" counts, so "unavailable" or "off" never raises an alert.
 */
val SMOKE_IDS = listOf(
    "binary_sensor.smoke_schuurtje_smoke",
    "binary_sensor.cam_veranda_smoke_alarm_detected"
)
val CO_IDS = listOf("binary_sensor.cam_veranda_co_alarm_detected")

/** true als een willekeurige sensor die weergeeft "on" is; state(id) -> "on" / "off" / anders. */
fun detectSmokeCo(state: (String) -> String?): SmokeCoState = SmokeCoState(
    smoke = SMOKE_IDS.any { state(it) == "on" },
    co = CO_IDS.any { state(it) == "on" }
)
