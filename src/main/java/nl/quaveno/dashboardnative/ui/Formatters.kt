package nl.quaveno.dashboardnative.ui

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Buitentemperatuur-sensoren; de laagste geldige meting telt. */
internal const val OUTD1 = "sensor.f1255_6_r_pc_current_outd_temp_bt1"
internal const val OUTD2 = "sensor.hue_outdoor_motion_sensor_1_temperature"

/** HA retourneert states als String; null bij ontbreken/niet-numeriek. */
fun fnum(s: Map<String, String>, id: String): Float? = s[id]?.toFloatOrNull()

/**
 * Locale.US fixes '.' as the decimal mark, which is then swapped for ',', so output ignores the
 * device locale: 20.14 → "20,1°".
 */
fun gr(v: Float) = "%.1f°".format(Locale.US, v).replace('.', ',')
fun eur(v: Float, dec: Int = 2) = "€" + "%.${dec}f".format(Locale.US, v).replace('.', ',')
/** Eén decimaal met komma: 3.14 → "3,1". */
fun fmt1(v: Float) = "%.1f".format(Locale.US, v).replace('.', ',')
@JvmName("fmt1Of") fun Float.fmt1() = fmt1(this)
@JvmName("eurOf") fun Float.eur(dec: Int = 2) = eur(this, dec)
fun Float.kw() = kw(this)
fun kw(w: Float?) = when {
    w == null -> "--"
    // abs() makes negative values switch to kW at the same size: -1530 → "-1,5 kW", -999 → "-999
    // W".
    abs(w) >= 1000f -> "%.1f kW".format(Locale.US, w / 1000f).replace('.', ',')
    else -> "${w.roundToInt()} W"
}

/** "20,1°" of "--" als entity ontbreekt. */
fun tmp(s: Map<String, String>, id: String): String = fnum(s, id)?.let(::gr) ?: "--"
/**
 * A missing or non-numeric state counts as 0 %.
 */
fun pct(s: Map<String, String>, id: String): Int = (fnum(s, id) ?: 0f).roundToInt()
/** Is een van de entities 'on'? */
fun anyOn(s: Map<String, String>, ids: List<String>) = ids.any { s[it] == "on" }

/** Aantal personen in [PEOPLE] dat op 'home' staat. */
fun homeCount(s: Map<String, String>): Int = PEOPLE.count { s[it] == "home" }

/** Laagste geldige (> -40) buitenmeting van beide sensoren. */
fun outdoorTemp(s: Map<String, String>): Float? =
    listOfNotNull(fnum(s, OUTD1), fnum(s, OUTD2)).filter { it > -40f }.minOrNull()

/** Entity-id van de sensor met de laagste geldige buitenmeting. */
internal fun outdoorTempEid(s: Map<String, String>): String {
    // Readings of -40 or lower are dropped, matching outdoorTemp.
    val a = fnum(s, OUTD1)?.takeIf { it > -40f }
    val b = fnum(s, OUTD2)?.takeIf { it > -40f }
    return when {
        // A tie picks OUTD1.
        a != null && b != null -> if (a <= b) OUTD1 else OUTD2
        a != null -> OUTD1
        else -> OUTD2 // b kan null zijn
    }
}
