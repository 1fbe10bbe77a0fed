/*
 * Defines the two selectable theme modes, each with a display title and a subtitle.
 */
package com.quaderia.pilztracker.ui.theme

enum class AppThemeMode(val title: String, val subtitle: String) {
    FOREST_DARK("🌲 Wald-Modus (Forest Dark)", "Kuratierter Kontrast für Outdoor & Sonnenlicht"),
    MATERIAL_YOU("🎨 Material You (Dynamic Color)", "Leitet Akzentfarben vom Smartphone-Wallpaper ab")
}
