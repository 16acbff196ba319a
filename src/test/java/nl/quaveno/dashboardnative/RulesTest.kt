package nl.quaveno.dashboardnative

import nl.quaveno.dashboardnative.ui.AppTheme
import nl.quaveno.dashboardnative.ui.BosLightColors
import nl.quaveno.dashboardnative.ui.DarkAppColors
import nl.quaveno.dashboardnative.ui.KostenPeriode
import nl.quaveno.dashboardnative.ui.ThemeMode
import nl.quaveno.dashboardnative.ui.TimelineEvent
import nl.quaveno.dashboardnative.ui.TlCat
import nl.quaveno.dashboardnative.ui.adviceFor
import nl.quaveno.dashboardnative.ui.aggregeerKosten
import nl.quaveno.dashboardnative.ui.appColorsFor
import nl.quaveno.dashboardnative.ui.buildTimelineRows
import nl.quaveno.dashboardnative.ui.fiveState
import nl.quaveno.dashboardnative.ui.kostenBuckets
import nl.quaveno.dashboardnative.ui.resolveDarkTheme
import nl.quaveno.dashboardnative.ui.searchIndex
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules of the first commit's own pure logic that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Keeps only the advice titles, in the order adviceFor returns them; the forecast defaults to
     * empty, as when none was loaded.
     */
    private fun titles(s: Map<String, String>, fc: List<Triple<Long, Float, String>> = emptyList()) =
        adviceFor(s, fc).map { it.title }

    @Test fun adviceOrdersAlertsFirstAndFallsBackToAllFine() {
        // With only normal battery levels, the fallback is the only title.
        assertEquals(listOf("Alles loopt soepel"), titles(mapOf("sensor.indevolt_cms_sf2000_battery_soc" to "50", "sensor.volvo_v60_battery" to "80")))
        val t = titles(mapOf("binary_sensor.smoke_schuurtje_smoke" to "on", "sensor.indevolt_cms_sf2000_battery_soc" to "10"))
        // Smoke ranks first, and a 10% battery still adds its own advice after it.
        assertEquals("Rook gedetecteerd!", t.first())
        assertTrue("Accu bijna leeg" in t)
    }

    @Test fun advicePersonAndMotionDependOnWhoIsHome() {
        val base = mapOf("sensor.indevolt_cms_sf2000_battery_soc" to "50")
        // A person on camera with no person entity at home gives the nobody-home variant; with one
        // person entity "home" it gives the plain title.
        assertTrue("Persoon in beeld — niemand thuis" in titles(base + ("binary_sensor.cam_veranda_person_detected" to "on")))
        assertTrue("Persoon in beeld" in titles(base + mapOf("binary_sensor.cam_veranda_person_detected" to "on", "person.sanne" to "home")))
        assertTrue("Beweging buiten" in titles(base + ("binary_sensor.voordeur_motion" to "on")))
    }

    @Test fun advicePriceRulesUseForecastOrTip() {
        val h = 3_600_000L
        // With this forecast the titles include the costly-now advice and one starting
        // "Goedkoopst: "; without a forecast, the tip sensor and the current tariff give the
        // cheap-now advice instead.
        val fc = listOf(Triple(0L, 0.40f, "high"), Triple(h, 0.10f, "low"), Triple(2 * h, 0.12f, "low"),
            Triple(3 * h, 0.11f, "low"), Triple(4 * h, 0.35f, "normal"))
        val soc = mapOf("sensor.indevolt_cms_sf2000_battery_soc" to "50")
        val t = titles(soc, fc)
        assertTrue("Stroom is nu prijzig" in t)
        assertTrue(t.any { it.startsWith("Goedkoopst: ") })
        assertTrue("Stroom is nu goedkoop" in titles(soc + mapOf("sensor.zonneplan_status_tip" to "Nu goedkoop", "sensor.zonneplan_current_quarter_hourly_electricity_tariff" to "0.15")))
    }

    @Test fun adviceGardenValveWithoutPumpIsAnAlert() {
        // A valve in state "opening" already counts as open, and with no pump running that alert
        // ranks first.
        val t = titles(mapOf("sensor.indevolt_cms_sf2000_battery_soc" to "50", "valve.borders" to "opening"))
        assertEquals("Klep open zonder pomp", t.first())
        // The reverse case: the pump plug is on while no valve is in the map.
        assertTrue("Pomp draait zonder klep" in titles(mapOf("sensor.indevolt_cms_sf2000_battery_soc" to "50", "switch.smart_plug_2_socket_1" to "on")))
    }

    @Test fun fiveStateTellsVolvoFromGuestAndUnknownCard() {
        // A known card, a power draw and a connected, charging car give the car as the plugged
        // vehicle.
        val volvo = mapOf("sensor.charger_card_in_use" to "NL-LMS-210577-0", "sensor.50five_vermogen" to "7000",
            "sensor.volvo_v60_charging_connection_status" to "connected", "sensor.volvo_v60_charging_status" to "charging")
        assertEquals("Volvo", fiveState(volvo).plugged)
        // Extra power on the second charger turns the label into the guest-with-card variant.
        assertEquals("Gast (Volvo-pas)", fiveState(volvo + ("sensor.volvo_granny_lader_power" to "900")).plugged)
        // An unrecognised card shows as "Pas" followed by its id.
        assertEquals("Pas X1", fiveState(mapOf("sensor.charger_card_in_use" to "X1", "sensor.50five_vermogen" to "500")).plugged)
        // A card state of "unknown" means nothing is plugged in and nothing is charging, while the
        // active-car selector still supplies pas.
        val idle = fiveState(mapOf("sensor.charger_card_in_use" to "unknown", "input_select.50five_actieve_auto" to "Peugeot"))
        assertFalse(idle.charging); assertNull(idle.plugged); assertEquals("Peugeot", idle.pas)
    }

    @Test fun searchMatchesLabelAndKeywordsAndBlankGivesNothing() {
        // A blank query gives an empty list, not every entry.
        assertEquals(emptyList<Any>(), searchIndex("   "))
        // Upper case matches too: four entries, two on tab 2 and two on tab 4, in that order.
        assertEquals(listOf(2, 2, 4, 4), searchIndex("LADEN").map { it.tab })
        // Two words narrow the result to the single "Weer" entry.
        assertEquals(listOf("Weer"), searchIndex("weer temperatuur").map { it.label })
    }

    @Test fun kostenGroupsMarksPartialAndScopesCumulative() {
        // Two days of one month, two of the next, and a row with a date that can't be parsed and
        // yields no bucket.
        val days = listOf(FinancienDag("2026-01-15", 2f, 1f), FinancienDag("2026-01-31", 1f, 0f),
            FinancienDag("2026-02-01", 3f, 0.5f), FinancienDag("2026-02-02", 1f, 0f), FinancienDag("bad", 9f, 9f))
        val m = aggregeerKosten(days, KostenPeriode.MAAND)
        assertEquals(listOf("2026-01", "2026-02"), m.map { it.key })
        // First month: import 2+1=3 minus the second field 1+0=1 gives 2 net.
        assertEquals(2f, m[0].nettoEur, 1e-6f)
        // A month with only some of its days is partial; the single-day bucket below is not.
        assertTrue(m[0].partial); assertTrue(m[1].partial)
        val d = aggregeerKosten(days, KostenPeriode.DAG)
        assertEquals("15 januari 2026", d[0].titel); assertFalse(d[0].partial)
        // The cumulative scope is only the latest month, so its two days remain and import adds up
        // to 3+1=4 by the last one.
        val cum = kostenBuckets(days, KostenPeriode.DAG, cum = true)
        assertEquals(listOf("2026-02-01", "2026-02-02"), cum.map { it.key })
        assertEquals(4f, cum.last().importEur, 1e-6f)
        // Adding a day in the next year moves the cumulative monthly scope to that year, which
        // leaves one month.
        val year = kostenBuckets(days + FinancienDag("2027-01-03", 5f, 0f), KostenPeriode.MAAND, cum = true)
        assertEquals(listOf("2027-01"), year.map { it.key })
        // Without cum, twenty consecutive days give 14 day buckets.
        assertEquals(14, kostenBuckets((1..20).map { FinancienDag("2026-03-%02d".format(it), 1f, 0f) }, KostenPeriode.DAG, false).size)
    }

    @Test fun timelineGroupsBurstsAndFlapping() {
        val m = 60_000L
        fun ev(t: Long, id: String, name: String, msg: String, cat: TlCat = TlCat.LICHT) = TimelineEvent(t * m, id, name, cat, msg)
        // Three lamps switched on within seven minutes merge into one category row that lists them
        // all.
        val burst = buildTimelineRows(listOf(ev(0, "light.a", "A", "aan"), ev(3, "light.b", "B", "aan"), ev(7, "light.c", "C", "aan")))
        assertEquals(1, burst.size)
        assertEquals("Verlichting", burst[0].title); assertEquals("aan — A, B, C", burst[0].detail)
        // One lamp switching three times within twenty minutes becomes a single row showing its
        // sequence.
        val flap = buildTimelineRows(listOf(ev(0, "light.a", "A", "aan"), ev(10, "light.a", "A", "uit"), ev(20, "light.a", "A", "aan")))
        assertEquals(listOf("aan → uit → aan"), flap.map { it.detail })
        // Events an hour apart stay separate rows, newest first.
        val apart = buildTimelineRows(listOf(ev(0, "light.a", "A", "aan"), ev(60, "light.b", "B", "aan")))
        assertEquals(listOf("B", "A"), apart.map { it.title })
    }

    @Test fun parseUnifiReadsSectionsAndKeepsMissingAsNull() {
        // Empty gateway and client names become "Gateway" and "?", memory 41.6 rounds to 42, rx
        // 1,250,000 becomes 10 Mbps (×8 ÷ 1,000,000), and absent fields such as temperature and
        // latency stay null.
        val u = parseUnifi(JSONObject("""{"wan":{"status":"ok","ip":"1.2.3.4"},"clients":{"active":12,"wlan":8,"lan":4},
            "gateway":{"name":"","cpu":7,"mem":41.6,"uptime":3600},"throughput":{"rx":1250000,"tx":0},
            "top_clients":[{"name":"","ip":"10.0.0.2","gb":1.5,"wired":true}]}"""))
        assertTrue(u.wanOk); assertEquals(12, u.clientsActive); assertEquals(8, u.clientsWifi)
        assertEquals("Gateway", u.gwName); assertEquals(42, u.gwMem); assertNull(u.gwTemp); assertNull(u.latency)
        assertEquals(10f, u.rxMbps!!, 1e-4f)
        assertEquals("?", u.topClients.single().name)
        // With no throughput section at all, rxMbps is null, not zero.
        assertNull(parseUnifi(JSONObject("{}")).rxMbps)
    }

    @Test fun wmoCodesMapToConditions() {
        // Each code maps to one condition string, and the last code, 42, gives cloudy.
        assertEquals(listOf("sunny", "partlycloudy", "fog", "rainy", "pouring", "snowy-rainy", "lightning-rainy", "cloudy"),
            listOf(0, 2, 48, 63, 82, 86, 96, 42).map(::wmoCond))
    }

    @Test fun smokeCoOnlyExactOnCountsAndCoWinsTheTitle() {
        // A missing or unavailable sensor is not an alarm; only an exact "on" counts.
        assertFalse(detectSmokeCo { null }.active)
        assertFalse(detectSmokeCo { "unavailable" }.active)
        val co = detectSmokeCo { if (it == "binary_sensor.cam_veranda_co_alarm_detected") "on" else "off" }
        // With CO on and smoke off, the result carries the CO title.
        assertTrue(co.co); assertFalse(co.smoke); assertEquals("CO-alarm!", co.title)
    }

    @Test fun themeModeAndPalette() {
        // SYSTEM follows the system flag passed in; LIGHT and DARK ignore it.
        assertTrue(resolveDarkTheme(ThemeMode.SYSTEM, true)); assertFalse(resolveDarkTheme(ThemeMode.LIGHT, true))
        assertTrue(resolveDarkTheme(ThemeMode.DARK, false))
        // The palette depends on the theme and the darkness together.
        assertEquals(DarkAppColors, appColorsFor(AppTheme.STANDAARD, true))
        assertEquals(BosLightColors, appColorsFor(AppTheme.BOS, false))
    }
}
