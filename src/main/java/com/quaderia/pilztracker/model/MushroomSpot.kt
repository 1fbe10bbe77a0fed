/*
 * Holds one recorded mushroom find with its location, date, weather and optional user overrides,
 * and derives display values that prefer a non-blank override and otherwise fall back to the
 * find's category.
 */
package com.quaderia.pilztracker.model

import java.util.Locale

data class MushroomSpot(
    val id: String,
    val name: String,
    val scientificName: String,
    val category: MushroomCategory,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double,
    val year: Int,
    val dateFormatted: String,
    val timeFormatted: String,
    val quantityFound: Int,
    val habitat: String,
    val notes: String,
    val weather: WeatherSummary,
    val photoUri: String? = null,
    val ratingStars: Int = 5,
    val customSpeciesName: String? = null,
    val customEdibility: Edibility? = null,
    val customEmoji: String? = null,
    val idealTempMin: Double? = null,
    val idealTempOpt: Double? = null,
    val idealTempMax: Double? = null,
    val minRainMm: Double? = null,
    val idealRainMm: Double? = null,
    val customGrowthRecipe: String? = null
) {
    /**
     * A custom name that is null or blank falls back to the category's German name; the emoji and
     * growth recipe below follow the same rule.
     */
    val displaySpeciesName: String get() =
        customSpeciesName?.takeIf { it.isNotBlank() } ?: category.germanName

    val displayScientificName: String get() =
        scientificName.takeIf { it.isNotBlank() } ?: category.scientificName

    /**
     * Edibility has no blank state, so only null falls back.
     */
    val displayEdibility: Edibility get() =
        customEdibility ?: category.edibility

    val displayEmoji: String get() =
        customEmoji?.takeIf { it.isNotBlank() } ?: category.iconEmoji

    fun getDisplayGrowthRecipe(): String =
        customGrowthRecipe?.takeIf { it.isNotBlank() } ?: category.rainRecipe

    fun getCoordinateString(): String {
        // Locale.US keeps a dot decimal separator, e.g. latitude 48.137154 prints as "48.13715".
        return String.format(Locale.US, "%.5f° N, %.5f° E", latitude, longitude)
    }

    fun getAltitudeString(): String {
        // toInt truncates toward zero, so 512.9 becomes "512 m ü. NHN".
        return "${altitudeMeters.toInt()} m ü. NHN"
    }
}
