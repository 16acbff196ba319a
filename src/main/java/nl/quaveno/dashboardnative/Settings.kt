/*
 * Keeps the app's settings in a private SharedPreferences file and exposes each stored one as a
 * property whose getter reads with a default and whose setter writes through apply(). URLs have
 * trailing slashes removed, enums are stored by name and fall back to a default when the name no
 * longer matches, and the bar width is clamped to 10–100 on both read and write. wsUrl and
 * configured are computed from haUrl and token rather than stored.
 */
package nl.quaveno.dashboardnative

import android.content.Context
import nl.quaveno.dashboardnative.ui.AiChartStyle
import nl.quaveno.dashboardnative.ui.AppTheme
import nl.quaveno.dashboardnative.ui.ThemeMode

/** Eenvoudige opslag van de app-instellingen. */
class Settings(ctx: Context) {
    /**
     * Every property and usage counter shares this single "dash" file; apply() writes in the
     * background, but later reads already see the new value.
     */
    private val p = ctx.getSharedPreferences("dash", Context.MODE_PRIVATE)

    var haUrl: String
        get() = (p.getString("haUrl", "https://ha.example") ?: "").trimEnd('/')
        set(v) { p.edit().putString("haUrl", v.trim().trimEnd('/')).apply() }

    /**
     * Normalised the same way as haUrl; a stored null reads as an empty string.
     */
    var baseUrl: String
        get() = (p.getString("baseUrl", "https://dashboard.example") ?: "").trimEnd('/')
        set(v) { p.edit().putString("baseUrl", v.trim().trimEnd('/')).apply() }

    /**
     * Whitespace is trimmed before storing, and a blank token makes configured false.
     */
    var token: String
        get() = p.getString("token", "") ?: ""
        set(v) { p.edit().putString("token", v.trim()).apply() }

    var notifyWasteEnabled: Boolean
        get() = p.getBoolean("notifyWasteEnabled", false)
        set(v) { p.edit().putBoolean("notifyWasteEnabled", v).apply() }

    /** Tijdstip voor de afvaldag-melding als HH:mm (default 18:00). */
    var notifyWasteTime: String
        get() = p.getString("notifyWasteTime", "18:00") ?: "18:00"
        set(v) { p.edit().putString("notifyWasteTime", v).apply() }

    var notifyMorningEnabled: Boolean
        get() = p.getBoolean("notifyMorningEnabled", false)
        set(v) { p.edit().putBoolean("notifyMorningEnabled", v).apply() }

    /** Tijdstip van de ochtend-melding als HH:mm (default 07:00). */
    var notifyMorningTime: String
        get() = p.getString("notifyMorningTime", "07:00") ?: "07:00"
        set(v) { p.edit().putString("notifyMorningTime", v).apply() }

    var notifyDoorbellEnabled: Boolean
        get() = p.getBoolean("notifyDoorbellEnabled", false)
        set(v) { p.edit().putBoolean("notifyDoorbellEnabled", v).apply() }

    /** METAR-tijden in UTC (default uit). */
    var metarUtc: Boolean
        get() = p.getBoolean("metarUtc", false)
        set(v) { p.edit().putBoolean("metarUtc", v).apply() }

    /** METAR-titels in Britse notatie, ICAO-code voorop (default uit). */
    var metarUk: Boolean
        get() = p.getBoolean("metarUk", false)
        set(v) { p.edit().putBoolean("metarUk", v).apply() }

    /** Melding voor AI-briefing-updates (default aan). */
    var notifyAiEnabled: Boolean
        get() = p.getBoolean("notifyAiEnabled", true)
        set(v) { p.edit().putBoolean("notifyAiEnabled", v).apply() }

    /** Diagnostiek-logging (opt-in, default uit). */
    var diagnosticsEnabled: Boolean
        get() = p.getBoolean("diagnosticsEnabled", false)
        set(v) { p.edit().putBoolean("diagnosticsEnabled", v).apply() }

    /** Telt het gebruik per gebeurtenis op en geeft de nieuwe stand terug. */
    fun bumpUsageCount(event: String): Int {
        // Each event gets its own counter key, for example "usage_open" for the event "open".
        val key = "usage_$event"
        // A missing key counts as 0, so the first call for an event returns 1.
        val next = p.getInt(key, 0) + 1
        p.edit().putInt(key, next).apply()
        return next
    }

    /**
     * A stored name that matches no enum constant makes valueOf throw IllegalArgumentException,
     * which is caught so the getter returns SYSTEM; appTheme and aiChartStyle use the same
     * pattern.
     */
    var themeMode: ThemeMode
        get() = try { ThemeMode.valueOf(p.getString("themeMode", ThemeMode.SYSTEM.name) ?: ThemeMode.SYSTEM.name) }
                catch (e: IllegalArgumentException) { ThemeMode.SYSTEM }
        set(v) { p.edit().putString("themeMode", v.name).apply() }

    /** Kleurthema, onafhankelijk van light/dark. Default = STANDAARD. */
    var appTheme: AppTheme
        get() = try { AppTheme.valueOf(p.getString("appTheme", AppTheme.STANDAARD.name) ?: AppTheme.STANDAARD.name) }
                catch (e: IllegalArgumentException) { AppTheme.STANDAARD }
        set(v) { p.edit().putString("appTheme", v.name).apply() }

    /** Weergavestijl van de AI-briefing-grafiek (default BARS). */
    var aiChartStyle: AiChartStyle
        get() = try { AiChartStyle.valueOf(p.getString("aiChartStyle", AiChartStyle.BARS.name) ?: AiChartStyle.BARS.name) }
                catch (e: IllegalArgumentException) { AiChartStyle.BARS }
        set(v) { p.edit().putString("aiChartStyle", v.name).apply() }

    /** Balkbreedte in de AI-grafiek in procent (10–100, default 50). */
    var aiChartBarWidthPercent: Int
        get() = p.getInt("aiChartBarWidthPercent", 50).coerceIn(10, 100)
        set(v) { p.edit().putInt("aiChartBarWidthPercent", v.coerceIn(10, 100)).apply() }

    /** WebSocket-adres naar Home Assistant. */
    val wsUrl: String
        get() = haUrl.replaceFirst("http", "ws") + "/api/websocket"

    /**
     * Only the token decides this, because the URLs always fall back to their defaults.
     */
    val configured: Boolean get() = token.isNotBlank()
}
