/*
 * Runs fixed reports through `decodeMetar`, `flightCategory`, `decodeTaf` and `decodeNotam`, and
 * compares the decoded Dutch texts, flight categories, numbers and epoch-millisecond times. The
 * Robolectric runner supplies the Android `org.json` classes that the METAR input is wrapped in.
 * TAF times are resolved against an explicit reference moment, which is what lets the month
 * boundary be tested.
 */
package nl.quaveno.dashboardnative

import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The branches of the METAR/TAF/NOTAM decoders. */
@RunWith(RobolectricTestRunner::class)
class AviationRulesTest {
    /**
     * Wraps a raw report in the JSON shape the decoder reads, under `icaoId` and `rawOb`, with a
     * fixed station id.
     */
    private fun metar(raw: String) = decodeMetar(JSONObject().put("icaoId", "EHXX").put("rawOb", raw))

    @Test fun windCalmVariableAndMetresPerSecond() {
        assertEquals("Windstil", metar("METAR EHXX 011200Z 00000KT 9999 NSC 10/05 Q1015").windTxt)
        val vrb = metar("METAR EHXX 011200Z VRB03KT 9999 NSC 10/05 Q1015")
        assertEquals("Variabel 3 kt", vrb.windTxt); assertNull(vrb.wdir)
        // Wind given in metres per second is converted to knots: 10 m/s is about 19.4 kt, shown as
        // 19.
        assertEquals("050° 19 kt", metar("METAR UUXX 011200Z 05010MPS 9999 NSC 10/05 Q1015").windTxt)
    }

    @Test fun cavokCloudLayersAndVerticalVisibility() {
        val cavok = metar("METAR EHXX 011200Z 27005KT CAVOK 10/05 Q1015")
        assertEquals(listOf("VFR", "CAVOK", "Geen wolken onder 5000 ft"), listOf(cavok.cat, cavok.visTxt, cavok.cloudTxt))
        val low = metar("METAR EHXX 011200Z 27005KT 9999 FEW008 OVC015CB 10/05 Q1015")
        assertEquals("Weinig 800 ft · Bewolkt CB 1500 ft", low.cloudTxt); assertEquals("MVFR", low.cat)
        assertEquals("Geen bewolking van belang", metar("METAR EHXX 011200Z 27005KT 9999 NSC 10/05 Q1015").cloudTxt)
        // A vertical visibility of 200 ft together with 800 m visibility yields LIFR.
        assertEquals("LIFR", metar("METAR EHXX 011200Z 27005KT 0800 FG VV002 10/10 Q1015").cat)
    }

    @Test fun flightCategoriesFromCeilingAndVisibility() {
        // Each pair is (ceiling in feet, visibility in metres). With no data the result is "?",
        // and visibility alone can set the category, as 1200 m and 4000 m show.
        assertEquals(listOf("?", "VFR", "MVFR", "IFR", "LIFR", "LIFR", "IFR"),
            listOf(null to null, 3500 to 9999, 2500 to 9999, 800 to 9999, 400 to 9999, null to 1200, null to 4000)
                .map { (c, v) -> flightCategory(c, v) })
    }

    @Test fun missingFieldsAndUsUnits() {
        val m = metar("METAR KXXX 011200Z 18008KT 1/2SM BR OVC003")
        // Half a statute mile becomes 805 m. Groups that are missing from the report decode to
        // null instead of failing.
        assertEquals(listOf(null, null, null, "Zicht 805 m, nevel"), listOf(m.temp, m.dewp, m.altim, m.visTxt))
        val us = metar("METAR KXXX 011200Z 18008KT 10SM CLR M05/M12 A2992")
        // A leading M makes a temperature negative, and A2992 in inches of mercury becomes 1013
        // hPa.
        assertEquals(listOf(-5, -12, 1013, "Zicht 10 km of meer", "VFR"), listOf(us.temp, us.dewp, us.altim, us.visTxt, us.cat))
    }

    @Test fun tafGroupsEndOfDayAndMonthBoundary() {
        // The reference time is 1 January 2027 00:30 UTC. Issue day 31 is therefore placed in the
        // previous month, giving 31 December 2026 23:00, and the validity end "0124" becomes 2
        // January 00:00.
        val near = utc(2027, 0, 1, 0, 30)
        val t = decodeTaf("TAF EHXX 312300Z 3100/0124 20010KT 9999 BKN020 PROB30 0106/0110 3000 BR FM011800 VRB02KT CAVOK", near)!!
        assertEquals(utc(2026, 11, 31, 23, 0), t.issuedAt)
        assertEquals(utc(2027, 0, 2, 0, 0), t.validToMs)
        assertEquals(listOf("Basis", "Kans 30%", "Vanaf"), t.periods.map { it.kind })
        assertEquals(listOf("Zicht 3000 m", "nevel"), listOf(t.periods[1].visTxt, t.periods[1].wxTxt))
        assertEquals(utc(2027, 0, 1, 18, 0), t.periods[2].fromMs)
        // A TAF with no groups decodes to null.
        assertNull(decodeTaf("TAF EHXX"))
    }

    @Test fun notamPermanentAndWithoutQLine() {
        // "PERM" gives no end time and no estimate flag, and the traffic type "I" is read from the
        // Q) line.
        val n = decodeNotam("A0001/27 NOTAMN\nQ) EHAA/QICAS/I/NBO/A/000/999/5218N00446E005\nA) EHAM B) 2701011200 C) PERM\nE) ILS NOT AVBL")
        assertEquals(listOf("A0001/27", utc(2027, 0, 1, 12, 0), null, false, "I", "ILS NOT AVBL"),
            listOf(n.num, n.fromMs, n.toMs, n.est, n.traffic, n.text))
        // Without a Q) line, the traffic type decoded is "IV".
        assertEquals("IV", decodeNotam("B0002/27 NOTAMN\nA) EHAM B) 2701011200 C) 2701021200 EST\nE) BIRDS").traffic)
    }

    /**
     * Months are zero-based, so 11 is December. `clear()` zeroes the seconds and milliseconds, so
     * the results compare exactly.
     */
    private fun utc(y: Int, mo: Int, d: Int, h: Int, mi: Int) =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { clear(); set(y, mo, d, h, mi) }.timeInMillis
}
