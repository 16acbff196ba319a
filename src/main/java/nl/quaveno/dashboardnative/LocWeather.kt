package nl.quaveno.dashboardnative

// Locatie + lokale weersverwachting.
data class LocWeather(
    val place: String?,
    val temp: Int, val feels: Int?, val wind: Int?, val hum: Int?,
    val cond: String,          // HA-conditie (sunny/rainy/…)
    val days: List<WxDay>
)
