/*
 * Wraps content in MaterialTheme with one of two dark colour schemes. The scheme is either the
 * device's wallpaper-derived dynamic palette or a fixed forest palette built from the colours in
 * Color.kt. The fixed palette is the fallback.
 */
package com.quaderia.pilztracker.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed dark scheme built from the forest colours; roles not set here keep the darkColorScheme
 * defaults.
 */
private val DarkForestColorScheme = darkColorScheme(
    primary = ForestGreenLight,
    onPrimary = ForestDark,
    primaryContainer = ForestSurfaceVariant,
    onPrimaryContainer = TextPrimary,
    secondary = GoldenAmber,
    onSecondary = Color.Black,
    background = ForestDark,
    onBackground = TextPrimary,
    surface = ForestSurface,
    onSurface = TextPrimary,
    surfaceVariant = ForestSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    error = AlertRed,
    onError = Color.White
)
@Composable
fun PilzTrackerTheme(
    themeMode: AppThemeMode = AppThemeMode.FOREST_DARK,
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Dynamic colour needs Android 12 (API 31, S) or newer, so on older devices MATERIAL_YOU falls
    // back to the forest scheme and both modes look the same.
    val colorScheme = when {
        themeMode == AppThemeMode.MATERIAL_YOU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            dynamicDarkColorScheme(context)
        }
        else -> DarkForestColorScheme
    }

    MaterialTheme(
        colorScheme = colorScheme,
        content = content
    )
}
