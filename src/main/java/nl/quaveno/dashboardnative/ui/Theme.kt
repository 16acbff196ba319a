/*
 * Turns a light/dark mode and a named theme into one colour palette and applies it in two places.
 * Four themes each have a dark and a light AppColors. resolveDarkTheme settles darkness first,
 * appColorsFor then picks the palette, and DashTheme stores it in currentColors. DashTheme also
 * maps a few of its fields onto a Material colour scheme that wraps the content.
 */
package nl.quaveno.dashboardnative.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import nl.quaveno.dashboardnative.R

/**
 * Arguments are positional, so each colour must stay in the slot the AppColors constructor
 * expects. DashTheme reads the bg, bg2, text and blue fields from every palette here.
 */
val DarkAppColors = AppColors(Color(0xFF0B1120), Color(0xFF151E30), Color(0xFF2A3B5C), Color(0xFF3A4D75), Color(0xFFF1F5FB), Color(0xFF94A3C4), Color(0xFF5B6987), Color(0xFFFBBF24), Color(0xFF34D399), Color(0xFFFB7185), Color(0xFF60A5FA), Color(0xFFC084FC), Color(0xFF2DD4BF), Color(0xFFFBBF24), Color(0xFF60A5FA), Color(0xFFFB923C), Color(0xFF38BDF8))
val LightAppColors = AppColors(Color(0xFFF6F8FC), Color(0xFFFFFFFF), Color(0xFFDCE3F0), Color(0xFFC3CEE3), Color(0xFF101828), Color(0xFF5B6987), Color(0xFF8A96AD), Color(0xFFB45309), Color(0xFF059669), Color(0xFFDC2626), Color(0xFF2563EB), Color(0xFF7E22CE), Color(0xFF0F766E), Color(0xFFB45309), Color(0xFF2563EB), Color(0xFFC2410C), Color(0xFF0369A1))

/**
 * Same slot order as the standard palettes. Changing a slot in one theme does not change it in the
 * others.
 */
val OceaanDarkColors = AppColors(Color(0xFF0B1620), Color(0xFF12222E), Color(0xFF1F3A4A), Color(0xFF2C4F63), Color(0xFFEAF6FB), Color(0xFF8FB4C4), Color(0xFF55788A), Color(0xFFFBBF24), Color(0xFF34D399), Color(0xFFFB7185), Color(0xFF22D3EE), Color(0xFFC084FC), Color(0xFF2DD4BF), Color(0xFFFBBF24), Color(0xFF22D3EE), Color(0xFFFB923C), Color(0xFF38BDF8))
val OceaanLightColors = AppColors(Color(0xFFF1F8FB), Color(0xFFFFFFFF), Color(0xFFD3E7EE), Color(0xFFB7D6E0), Color(0xFF0B2530), Color(0xFF4A6B78), Color(0xFF7C97A2), Color(0xFFB45309), Color(0xFF059669), Color(0xFFDC2626), Color(0xFF0891B2), Color(0xFF7E22CE), Color(0xFF0F766E), Color(0xFFB45309), Color(0xFF0891B2), Color(0xFFC2410C), Color(0xFF0369A1))

val BosDarkColors = AppColors(Color(0xFF0D1710), Color(0xFF16241A), Color(0xFF24402C), Color(0xFF33573D), Color(0xFFEFFBF2), Color(0xFF9BC2A4), Color(0xFF5E7F66), Color(0xFFFBBF24), Color(0xFF4ADE80), Color(0xFFFB7185), Color(0xFF60A5FA), Color(0xFFC084FC), Color(0xFF2DD4BF), Color(0xFFFBBF24), Color(0xFF60A5FA), Color(0xFFFB923C), Color(0xFF38BDF8))
val BosLightColors = AppColors(Color(0xFFF3FAF4), Color(0xFFFFFFFF), Color(0xFFD7EBDB), Color(0xFFBEDDC4), Color(0xFF10281A), Color(0xFF4C6B54), Color(0xFF7E9986), Color(0xFFB45309), Color(0xFF15803D), Color(0xFFDC2626), Color(0xFF2563EB), Color(0xFF7E22CE), Color(0xFF0F766E), Color(0xFFB45309), Color(0xFF2563EB), Color(0xFFC2410C), Color(0xFF0369A1))

val ZonsondergangDarkColors = AppColors(Color(0xFF1A120B), Color(0xFF261C12), Color(0xFF45311C), Color(0xFF5C4526), Color(0xFFFBF3EA), Color(0xFFCBA97E), Color(0xFF8A7057), Color(0xFFFBBF24), Color(0xFF34D399), Color(0xFFFB7185), Color(0xFF60A5FA), Color(0xFFC084FC), Color(0xFF2DD4BF), Color(0xFFFBBF24), Color(0xFF60A5FA), Color(0xFFFB923C), Color(0xFF38BDF8))
val ZonsondergangLightColors = AppColors(Color(0xFFFFF8EE), Color(0xFFFFFFFF), Color(0xFFF3E0C4), Color(0xFFE6C696), Color(0xFF2B1B0C), Color(0xFF7A5A36), Color(0xFFA6835A), Color(0xFFB45309), Color(0xFF059669), Color(0xFFDC2626), Color(0xFF2563EB), Color(0xFF7E22CE), Color(0xFF0F766E), Color(0xFFB45309), Color(0xFF2563EB), Color(0xFFC2410C), Color(0xFF0369A1))

/**
 * Only SYSTEM looks at systemInDark. For example, DARK with systemInDark = false still gives true.
 */
fun resolveDarkTheme(mode: ThemeMode, systemInDark: Boolean): Boolean = when (mode) { ThemeMode.SYSTEM -> systemInDark; ThemeMode.LIGHT -> false; ThemeMode.DARK -> true }
/**
 * The when is exhaustive over AppTheme, so a new theme value needs a branch here. For example,
 * OCEAAN with dark = false gives OceaanLightColors.
 */
fun appColorsFor(theme: AppTheme, dark: Boolean): AppColors = when (theme) { AppTheme.STANDAARD -> if (dark) DarkAppColors else LightAppColors; AppTheme.OCEAAN -> if (dark) OceaanDarkColors else OceaanLightColors; AppTheme.BOS -> if (dark) BosDarkColors else BosLightColors; AppTheme.ZONSONDERGANG -> if (dark) ZonsondergangDarkColors else ZonsondergangLightColors }

/** Monospace-lettertype voor de grote getallen (res/font/jetbrains_mono). */
val jetBrainsMonoFamily = FontFamily(Font(R.font.jetbrains_mono))

/** Material-standaard; alle thema's delen dezelfde typografie. */
val appTypography = Typography()

// Actief kleurenpalet; DashTheme werkt dit bij bij elke themawijziging.
internal val currentColors = mutableStateOf(DarkAppColors)

/**
 * Recomputes the palette on every recomposition, so a change to mode, theme or the system dark
 * setting switches the colours.
 */
@Composable
fun DashTheme(mode: ThemeMode = ThemeMode.SYSTEM, theme: AppTheme = AppTheme.STANDAARD, content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read inside composition, so a system switch triggers recomposition
    // when mode is SYSTEM.
    val isDark = resolveDarkTheme(mode, isSystemInDarkTheme())
    val targetColors = appColorsFor(theme, isDark)
    // Set before MaterialTheme composes the content, so code that reads currentColors instead of
    // MaterialTheme gets the same palette as the colour scheme below.
    currentColors.value = targetColors
    // Only primary, background, surface and their on-colours come from the palette. Every other
    // scheme colour keeps the Material dark or light default, and onPrimary is always white.
    val colorScheme = if (isDark) {
        darkColorScheme(primary = targetColors.blue, onPrimary = Color.White, background = targetColors.bg, onBackground = targetColors.text, surface = targetColors.bg2, onSurface = targetColors.text)
    } else {
        lightColorScheme(primary = targetColors.blue, onPrimary = Color.White, background = targetColors.bg, onBackground = targetColors.text, surface = targetColors.bg2, onSurface = targetColors.text)
    }
    // Every theme shares appTypography, so only the colour scheme differs between themes.
    MaterialTheme(colorScheme = colorScheme, typography = appTypography, content = content)
}
