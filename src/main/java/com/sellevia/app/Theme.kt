/*
 * Builds the app's Material 3 theme from two fixed color schemes and one shape set. The composable
 * picks the light or dark scheme and wraps content in MaterialTheme. The dark flag defaults to the
 * system setting, so callers pass it only to force a mode. Shapes are the same in both modes.
 */
package com.sellevia.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Used as the light scheme's primary color; the dark scheme sets its own literal primary instead.
 */
val BrandBlue = Color(0xFF5B3DF5)

val BrandBlueDark = Color(0xFF472BC9)

val BrandTeal = Color(0xFF22C1A3)

/**
 * Light scheme; any Material 3 role not named here keeps the default from lightColorScheme.
 */
private val LightColors: ColorScheme =
  lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE3FF),
    onPrimaryContainer = Color(0xFF0A1D7A),
    secondary = BrandTeal,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFC9F2E9),
    onSecondaryContainer = Color(0xFF00382E),
    tertiary = Color(0xFF7A5AF8),
    background = Color(0xFFF6F7FB),
    onBackground = Color(0xFF1F2430),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1F2430),
    surfaceVariant = Color(0xFFEEF0F8),
    onSurfaceVariant = Color(0xFF5B6270),
    outlineVariant = Color(0xFFE1E4EF),
    surfaceContainer = Color(0xFFF2F4FA),
    surfaceContainerHigh = Color(0xFFECEFF7),
  )

/**
 * Dark counterpart that overrides the same set of roles, so switching modes changes the colors but
 * not which roles are customized.
 */
private val DarkColors: ColorScheme =
  darkColorScheme(
    primary = Color(0xFFA9BCFF),
    onPrimary = Color(0xFF10245E),
    primaryContainer = Color(0xFF31438F),
    onPrimaryContainer = Color(0xFFDDE3FF),
    secondary = Color(0xFF5EDCC4),
    onSecondary = Color(0xFF00382C),
    secondaryContainer = Color(0xFF1B5347),
    onSecondaryContainer = Color(0xFFC9F2E9),
    tertiary = Color(0xFFB9A6FF),
    background = Color(0xFF131520),
    onBackground = Color(0xFFE4E6EE),
    surface = Color(0xFF1B1E2B),
    onSurface = Color(0xFFE4E6EE),
    surfaceVariant = Color(0xFF262A38),
    onSurfaceVariant = Color(0xFFA6ACBD),
    outlineVariant = Color(0xFF313647),
    surfaceContainer = Color(0xFF1F2230),
    surfaceContainerHigh = Color(0xFF252938),
  )

/**
 * Corner radii grow with size from 8 to 28 dp, and components read them through
 * MaterialTheme.shapes.
 */
private val AppShapes =
  Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(28.dp),
  )

@Composable
fun SelleViaTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
  // The scheme is chosen on each composition, so a change in darkTheme recomposes content with the
  // other scheme.
  MaterialTheme(
    colorScheme = if (darkTheme) DarkColors else LightColors,
    shapes = AppShapes,
    content = content,
  )
}
