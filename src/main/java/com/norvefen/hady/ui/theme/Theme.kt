package com.norvefen.hady.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.norvefen.hady.data.ThemePreference

/** Red used for the word Allah in every reading palette. */
val AllahRed = Color(0xFFC62828)

/** Mushaf reading palettes — Day is dark ink on a white page; Night is
 *  light ink on black. Inks separate ayah-end marks / bismillah / bars
 *  without competing with the Arabic. */
val MushafDayReading = ReadingColors(
    page = Color(0xFFFFFFFF),
    ayahText = Color(0xFF111111),
    ayahNumber = Color(0xFF444444),
    bismillah = Color(0xFF1B5E20),
    bar = Color(0xFFF5F5F5),
    allah = AllahRed,
)

val MushafNightReading = ReadingColors(
    page = Color(0xFF000000),
    ayahText = Color(0xFFF5F5F5),
    ayahNumber = Color(0xFFBDBDBD),
    bismillah = Color(0xFFA5D6A7),
    bar = Color(0xFF121212),
    allah = AllahRed,
)

/**
 * Fallback for composables outside HadyTheme. Inside it, HadyTheme always provides one of its four
 * palettes, so this value is never seen there.
 */
val LocalReadingColors = staticCompositionLocalOf {
    ReadingColors(
        page = SepiaPage,
        ayahText = SoftInk,
        ayahNumber = Color(0xFF6E6354),
        bismillah = SoftOlive,
        bar = Color(0xFFE4DAC8),
        allah = AllahRed,
    )
}
/**
 * Defaults to true to match HadyTheme's eyeComfort default, so code outside the theme sees the
 * same setting.
 */
val LocalEyeComfort = staticCompositionLocalOf { true }

// Brand accents — shared by Eye-comfort and plain themes.
private val SoftOlive = Color(0xFF4A6B55)
/**
 * Gold accent used as secondary in both the light and dark schemes.
 */
private val SoftGold = Color(0xFFA8905C)
private val SoftInk = Color(0xFF433A30)

// "Soft" palette — warm parchment ground, olive accent, toned-down contrast.
private val SepiaPage = Color(0xFFEDE4D4)
private val SoftSurface = Color(0xFFE6DCC9)
private val SoftVariant = Color(0xFFDDD2BE)

// Muted dark variant for night reading — warm charcoal, olive accent.
private val NightPage = Color(0xFF141816)
private val NightInk = Color(0xFFBDB5A8)
private val NightOlive = Color(0xFF739484)
private val NightSurface = Color(0xFF1B211E)
private val NightVariant = Color(0xFF242B27)

/** Eye-comfort reading palettes — warm sepia / soft muted dark, tuned for
 *  long Arabic reading with lower glare. */
private val ComfortLightReading = ReadingColors(
    page = Color(0xFFE8DFCF),       // warm sepia ground
    ayahText = Color(0xFF4A4136),   // warm dark ink, lower contrast than pure black
    ayahNumber = Color(0xFF72685A),
    bismillah = Color(0xFF557866),
    bar = Color(0xFFDFD5C3),
    allah = AllahRed,
)

private val ComfortDarkReading = ReadingColors(
    page = Color(0xFF121614),       // muted, never pure black
    ayahText = Color(0xFFB0A898),   // soft parchment ink
    ayahNumber = Color(0xFF8F8678),
    bismillah = Color(0xFF6A8B7A),
    bar = Color(0xFF191E1B),
    allah = AllahRed,
)

private val LightReading = ReadingColors(
    page = SepiaPage,
    ayahText = SoftInk,
    ayahNumber = Color(0xFF6E6354),
    bismillah = SoftOlive,
    bar = SoftSurface,
    allah = AllahRed,
)

private val DarkReading = ReadingColors(
    page = NightPage,
    ayahText = NightInk,
    ayahNumber = Color(0xFF948A7A),
    bismillah = NightOlive,
    bar = NightSurface,
    allah = AllahRed,
)

private val LightColors = lightColorScheme(
    primary = SoftOlive,
    onPrimary = Color(0xFFF7F3EA),
    secondary = SoftGold,
    onSecondary = SoftInk,
    background = SepiaPage,
    onBackground = SoftInk,
    surface = SoftSurface,
    onSurface = SoftInk,
    surfaceVariant = SoftVariant,
    onSurfaceVariant = Color(0xFF5C5348),
)

/**
 * secondary is SoftGold in both schemes, so onSecondary stays the dark SoftInk even at night.
 */
private val DarkColors = darkColorScheme(
    primary = NightOlive,
    onPrimary = NightPage,
    secondary = SoftGold,
    onSecondary = SoftInk,
    background = NightPage,
    onBackground = NightInk,
    surface = NightSurface,
    onSurface = NightInk,
    surfaceVariant = NightVariant,
    onSurfaceVariant = Color(0xFFA09A8C),
)

/**
 * Styles not set here keep the Material 3 defaults.
 */
private val AppTypography = Typography(
    // Book-like serif for the wordmark.
    displayLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        fontSize = 34.sp,
        lineHeight = 42.sp,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
        fontSize = 24.sp,
        lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        fontSize = 20.sp,
    ),
    // Larger body for comfortable reading.
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.Serif,
        fontSize = 22.sp,
        lineHeight = 40.sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = FontFamily.SansSerif,
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        fontSize = 14.sp,
    ),
)

/**
 * Wraps content in the app theme. It resolves dark mode from themePreference, picks one of four
 * reading palettes, and supplies the Material colors and typography.
 */
@Composable
fun HadyTheme(
    themePreference: ThemePreference = ThemePreference.SYSTEM,
    eyeComfort: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The user's explicit Settings choice wins; System follows the phone.
    val darkTheme = when (themePreference) {
        // isSystemInDarkTheme reads the current configuration, so a system dark-mode switch
        // recomposes the theme while SYSTEM is selected.
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }
    // Reading palette:
    //   comfort light → warm sepia
    //   comfort dark  → muted dark
    //   no comfort    → soft light / night palette
    val reading = when {
        // Order matters: the eyeComfort-and-dark case must come before plain eyeComfort, or dark
        // comfort readers would get the light sepia palette. Eye comfort outranks the plain
        // day/night split.
        eyeComfort && darkTheme -> ComfortDarkReading
        eyeComfort -> ComfortLightReading
        darkTheme -> DarkReading
        else -> LightReading
    }
    // Both locals wrap MaterialTheme, so content can read the reading palette and the eye-comfort
    // flag alongside the Material scheme.
    CompositionLocalProvider(
        LocalReadingColors provides reading,
        LocalEyeComfort provides eyeComfort,
    ) {
        // The Material scheme follows only darkTheme; eyeComfort changes the reading palette but
        // leaves Material component colors untouched.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = AppTypography,
            content = content,
        )
    }
}
