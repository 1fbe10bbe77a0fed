/*
 * Persists the chosen theme mode as its enum name in private shared preferences and reads it back,
 * with FOREST_DARK as the default.
 */
package com.quaderia.pilztracker.ui.theme

import android.content.Context

object ThemePreferences {
    private const val PREFS_NAME = "pilztracker_theme_prefs"
    private const val KEY_THEME = "theme_mode"

    fun getThemeMode(context: Context): AppThemeMode {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_THEME, AppThemeMode.FOREST_DARK.name)
        // valueOf throws when the stored string matches no constant name, and that case also
        // yields FOREST_DARK.
        return try {
            AppThemeMode.valueOf(saved ?: AppThemeMode.FOREST_DARK.name)
        } catch (e: Exception) {
            AppThemeMode.FOREST_DARK
        }
    }

    fun setThemeMode(context: Context, mode: AppThemeMode) {
        // apply writes to disk in the background, but a read straight afterwards already sees the
        // new value in memory.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME, mode.name)
            .apply()
    }
}
