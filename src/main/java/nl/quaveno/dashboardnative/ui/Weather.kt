package nl.quaveno.dashboardnative.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.Air
import androidx.compose.material.icons.rounded.Cloud
import androidx.compose.material.icons.rounded.NightsStay
import androidx.compose.material.icons.rounded.Thunderstorm
import androidx.compose.material.icons.rounded.Umbrella
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.content.ContextCompat

// Maps a weather condition name to an icon and a Dutch label; unknown names keep their own text.
fun weatherCond(c: String): Pair<ImageVector, String> = when (c) {
    "clear-night" -> Icons.Rounded.NightsStay to "Helder"
    "cloudy" -> Icons.Rounded.Cloud to "Bewolkt"
    "lightning-rainy", "lightning" -> Icons.Rounded.Thunderstorm to "Onweer"
    "rainy" -> Icons.Rounded.Umbrella to "Regen"
    "pouring" -> Icons.Rounded.Umbrella to "Stortregen"
    "partlycloudy" -> Icons.Rounded.Cloud to "Half bewolkt"
    "snowy", "snowy-rainy" -> Icons.Rounded.AcUnit to "Sneeuw"
    "windy", "windy-variant" -> Icons.Rounded.Air to "Winderig"
    "fog" -> Icons.Rounded.Cloud to "Mist"
    "hail" -> Icons.Rounded.AcUnit to "Hagel"
    "sunny" -> Icons.Rounded.WbSunny to "Zonnig"
    else -> Icons.Rounded.WbSunny to c
}

// Laatste bekende positie van het apparaat.
private fun lastLocation(ctx: Context): Pair<Double, Double>? {
    // Without coarse location permission no lookup is attempted.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
    val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    var best: Location? = null
    for (p in lm.allProviders) {
        // A provider can still throw SecurityException when only coarse permission is held;
        // skipping it lets the remaining providers be tried.
        try {
            val l = lm.getLastKnownLocation(p) ?: continue
            // Keeps the newest fix across all providers by its timestamp, so a stale reading from
            // one provider never wins over a fresher one from another.
            if (best == null || l.time > best.time) best = l
        } catch (e: SecurityException) {}
    }
    // Pair is latitude first, then longitude; null when no provider has a fix.
    return best?.let { it.latitude to it.longitude }
}
