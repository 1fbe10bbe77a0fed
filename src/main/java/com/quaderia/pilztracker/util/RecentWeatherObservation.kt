package com.quaderia.pilztracker.util

import java.time.LocalDate

/**
 * Wetter der letzten Tage an einem Ort, gegen das der SproutPredictor die Spots bewertet.
 */
data class RecentWeatherObservation(
    val rainPast3DaysMm: Double,
    val rainPast7DaysMm: Double,
    val currentAvgTempCelsius: Double,
    val minTempPast48hCelsius: Double,
    val currentSoilMoisturePercent: Int,
    val observationDate: LocalDate = LocalDate.now()
)
