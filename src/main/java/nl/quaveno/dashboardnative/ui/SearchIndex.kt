/*
 * Holds a fixed list of searchable dashboard features, each tied to a tab number, and filters it
 * by a free-text query. searchIndex normalises the query once, then keeps every entry whose label
 * and keywords contain it as a plain substring. The shown list is the default, but callers may
 * pass any other list.
 */
package nl.quaveno.dashboardnative.ui

private const val TAB_START = 0
private const val TAB_HUIS = 1
private const val TAB_ENERGIE = 2
private const val TAB_TUIN = 3
private const val TAB_AUTOS = 4

/**
 * Results keep this list's order, so earlier entries appear first when several match.
 */
internal val SEARCH_INDEX: List<SearchEntry> = listOf(
    SearchEntry("Thuisaccu", TAB_ENERGIE, "accu batterij soc indevolt laden ontladen"),
    SearchEntry("Zonnepanelen", TAB_ENERGIE, "zon solar opwek"),
    SearchEntry("Stroomprijs", TAB_ENERGIE, "prijs tarief euro kwh zonneplan"),
    SearchEntry("AI-modus", TAB_ENERGIE, "ai plan slim laden accu-besturing"),
    SearchEntry("Celtemperaturen", TAB_ENERGIE, "accu temperatuur indevolt"),
    SearchEntry("Grootverbruikers", TAB_ENERGIE, "netwerk top clients"),
    SearchEntry("Klimaat kamers", TAB_HUIS, "temperatuur vocht woonkamer slaapkamer badkamer"),
    SearchEntry("Vocht-AI", TAB_HUIS, "vochtigheid ventilatie brink dauwpunt"),
    SearchEntry("Warmtepomp", TAB_HUIS, "verwarming nibe compressor warm water"),
    SearchEntry("Ventilatie", TAB_HUIS, "brink bypass laag medium max"),
    SearchEntry("Buitenverlichting", TAB_HUIS, "lampen licht outdoor"),
    SearchEntry("Losse lampen", TAB_HUIS, "licht lamp veranda voordeur"),
    SearchEntry("Rolluiken", TAB_HUIS, "blinds zijkant voorkant zolder"),
    SearchEntry("Netwerk & dreigingen", TAB_HUIS, "unifi gateway wifi clients threats"),
    SearchEntry("Irrigatie / bewatering", TAB_TUIN, "sproeiers valve tuin water"),
    SearchEntry("Robotmaaier", TAB_TUIN, "maaien robbie mow"),
    SearchEntry("Buitenverlichting tuin", TAB_TUIN, "achtertuin scene"),
    SearchEntry("Volvo V60", TAB_AUTOS, "auto ev laden charging locatie slot"),
    SearchEntry("Peugeot 208", TAB_AUTOS, "auto laden 50five laadpaal"),
    SearchEntry("Beveiligings-status", TAB_START, "rook co aanbellen persoon camera"),
    SearchEntry("Weer", TAB_START, "temperatuur regen wind metar taf"),
    SearchEntry("Afval", TAB_START, "gft rest pmd papier"),
    SearchEntry("Vakantiemodus", TAB_START, "vacation afwezig"),
    SearchEntry("Systeem-gezondheid", TAB_START, "heartbeat accu-ai vocht-ai pi"),
)

/** Case-insensitieve filter op label+keywords; blank → leeg (geen resultaten). */
internal fun searchIndex(query: String, index: List<SearchEntry> = SEARCH_INDEX): List<SearchEntry> {
    // For example, "  Accu " becomes "accu", which matches Thuisaccu, AI-modus, Celtemperaturen
    // and Systeem-gezondheid.
    val q = query.trim().lowercase()
    // Without this return, an empty query would match every entry, because every string contains
    // "".
    if (q.isEmpty()) return emptyList()
    // The joining space lets one query span label and keywords, so "weer temperatuur" matches
    // Weer. Multi-word queries must appear contiguously, so "laden accu" matches nothing.
    return index.filter { (it.label + " " + it.keywords).lowercase().contains(q) }
}
