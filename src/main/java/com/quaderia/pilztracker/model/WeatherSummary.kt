/*
 * Holds weather readings for a find and exposes them as emoji-prefixed display strings, with every
 * decimal value going through one private formatter.
 */
package com.quaderia.pilztracker.model

import java.util.Locale

/**
 * Historical climate data for a spot, taken around the day of the find.
 */
data class WeatherSummary(
    val rainDayOfFindMm: Double,
    val rain3DaysPriorMm: Double,
    val rain7DaysPriorMm: Double,
    val avgTempCelsius: Double,
    val soilMoisturePercent: Int
) {
    /**
     * Adds the find day's rain to the prior-three-days value, so 1.5 and 4.2 show as 5.7 mm.
     */
    val totalRainPriorFormatted: String
        get() = "🌧️ ${format(rain3DaysPriorMm + rainDayOfFindMm, 1)} mm (letzte 3 Tage)"

    val rain7DaysFormatted: String
        get() = "💧 ${format(rain7DaysPriorMm, 1)} mm (7 Tage)"

    val tempFormatted: String
        get() = "🌡️ ${format(avgTempCelsius, 1)} °C"

    val moistureFormatted: String
        get() = "🌱 $soilMoisturePercent% Bodenfeuchte"

    private fun format(value: Double, digits: Int): String {
        // Locale.US keeps a dot as decimal separator whatever the device locale.
        return String.format(Locale.US, "%.${digits}f", value)
    }
}
