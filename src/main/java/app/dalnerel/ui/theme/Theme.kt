/*
 * Defines fixed light and dark Material 3 color schemes and gives content whichever one matches
 * the system dark-mode setting.
 */
package app.dalnerel.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * These base colors are shared by both schemes. The light scheme uses Teal as primary, and the
 * dark scheme uses TealLight and Amber, with Ink as its background and surface.
 */
private val Teal = Color(0xFF00897B)
private val TealLight = Color(0xFF4DB6AC)
private val Amber = Color(0xFFFFB300)
private val Ink = Color(0xFF101820)

/**
 * Roles not listed here keep the defaults that lightColorScheme supplies.
 */
private val LightColors = lightColorScheme(
    primary = Teal,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFB2DFDB),
    onPrimaryContainer = Color(0xFF00201C),
    secondary = Color(0xFF8D6E00),
    secondaryContainer = Color(0xFFFFE08A),
    tertiary = Color(0xFF6A4FA3),
    background = Color(0xFFF7FAF9),
    surface = Color(0xFFF7FAF9),
)

private val DarkColors = darkColorScheme(
    primary = TealLight,
    onPrimary = Color(0xFF003731),
    primaryContainer = Color(0xFF00504A),
    onPrimaryContainer = Color(0xFFB2DFDB),
    secondary = Amber,
    secondaryContainer = Color(0xFF5C4300),
    tertiary = Color(0xFFCDB8FF),
    background = Ink,
    surface = Ink,
)

/** Material 3 theme; follows system dark mode. */
@Composable
fun ResinTheme(content: @Composable () -> Unit) {
    // Everything drawn inside content reads its colors from the scheme chosen here.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
