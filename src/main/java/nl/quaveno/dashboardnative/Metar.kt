package nl.quaveno.dashboardnative

/** Eén gedecodeerde METAR-waarneming. Tijden in ms (epoch); ontbrekende velden zijn null. */
data class Metar(
    val icao: String,
    val name: String,
    val cat: String,
    val wdir: Int?,
    val windTxt: String,
    val gust: Int?,
    val varWind: String?,
    val visTxt: String,
    val cloudTxt: String,
    val temp: Int?,
    val dewp: Int?,
    val altim: Int?,
    val elevFt: Int?,
    val lat: Double?,
    val lon: Double?,
    val obs: Long?,
    val issuedAt: Long?,
    val ageMin: Int?,
    val raw: String,
)
