package nl.quaveno.dashboardnative.ui

/** Eén zoekbare locatie/feature; [tab] 0=start,1=huis,2=energie,3=tuin,4=autos. */
internal data class SearchEntry(val label: String, val tab: Int, val keywords: String = "")
