/*
 * Scores how likely each mushroom spot is to fruit, from recent weather, and ranks the spots by
 * that score. evaluateSpot computes four factors between 0 and 1: season, rain, temperature and
 * soil moisture. It weights them to a percentage, and frost in the past 48 hours zeroes the
 * result. Per-spot thresholds replace the category defaults only when the spot sets them. The
 * percentage then drives the alarm flag, the headline, the recommendation and the notification
 * text.
 */
package com.quaderia.pilztracker.util

import com.quaderia.pilztracker.model.MushroomCategory
import com.quaderia.pilztracker.model.MushroomSpot
import java.time.LocalDate
import java.time.temporal.ChronoField
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow

/**
 * Die Heuristik-Engine (SproutPredictor), die Boden-Feuchte, Niederschlag und Lufttemperatur
 * auswertet, um den Fruchtungs-Score zu berechnen.
 */
object SproutPredictor {

    /**
     * Score percentage at or above which a spot counts as an alarm, in both the headline and the
     * recommendation.
     */
    const val ALARM_THRESHOLD_PERCENT = 75

    // Bewertet eine Liste von Spots gegen aktuelle Wetterdaten.
    fun evaluateAllSpots(
        spots: List<MushroomSpot>,
        weather: RecentWeatherObservation
    ): List<SproutPredictionResult> {
        // Ties in totalScorePercent keep the input order, because sortedByDescending is a stable
        // sort.
        return spots.map { spot -> evaluateSpot(spot, weather) }
            .sortedByDescending { it.score.totalScorePercent }
    }

    // Berechnet den vollständigen Score-Breakdown pro Spot.
    fun evaluateSpot(spot: MushroomSpot, weather: RecentWeatherObservation): SproutPredictionResult {
        val currentDate = weather.observationDate

        // Frost in den letzten 48h (< -0.5 °C) → 0 %
        val frostFactor = if (weather.minTempPast48hCelsius < -0.5) 0.0 else 1.0

        // 1. Saisonfaktor: Gauß-Kurve um die typische Fruchtperiode des Spots
        val seasonScore = calculateSeasonScore(spot.dateFormatted, currentDate)

        // 2. Regenfaktor: Summe aus 3- und 7-Tage-Niederschlag
        val rainScore = calculateRainScore(spot, weather.rainPast3DaysMm, weather.rainPast7DaysMm)

        // 3. Temperaturfaktor: Durchschnittstemperatur gegen den Bereich der Art
        val tempScore = calculateTempScore(spot, weather.currentAvgTempCelsius)

        // 4. Bodenfeuchte-Faktor: aktueller Messwert
        val moistureScore = calculateMoistureScore(weather.currentSoilMoisturePercent)

        // TOTAL = (seasonScore * 0.30) + (rainScore * 0.35) + (tempScore * 0.20) + (moistureScore * 0.15)
        val baseRawScore = (seasonScore * 0.30) + (rainScore * 0.35) + (tempScore * 0.20) + (moistureScore * 0.15)
        // The weights sum to 1.0 and every factor is at most 1.0, so the raw score stays within
        // 0..1. toInt truncates, so season 1.0, rain 0.75, temp 1.0 and moisture 0.6 give 0.8525,
        // which becomes 85. Frost forces the result to 0.
        val finalScorePercent = (baseRawScore * frostFactor * 100).toInt().coerceIn(0, 100)

        val breakdown = SproutScoreBreakdown(
            seasonScore = seasonScore,
            rainScore = rainScore,
            tempScore = tempScore,
            moistureScore = moistureScore,
            frostFactor = frostFactor,
            totalScorePercent = finalScorePercent
        )

        // Exactly 75 already raises the alarm.
        val isAlarm = finalScorePercent >= ALARM_THRESHOLD_PERCENT
        val headline = if (isAlarm) {
            "🍄 Pilz-Alarm: ${spot.displaySpeciesName} bereit!"
        } else {
            "🌱 Fruchtungs-Index: ${spot.displaySpeciesName} ($finalScorePercent%)"
        }

        val details = buildNotificationText(spot, weather, breakdown)
        // Branches are checked top-down, so the 85 threshold must come before
        // ALARM_THRESHOLD_PERCENT. Otherwise excellent scores would get the weaker text.
        val recommendation = when {
            finalScorePercent >= 85 -> "Exzellente Bedingungen! Jetzt Korb & Messer packen und Spot peilen!"
            finalScorePercent >= ALARM_THRESHOLD_PERCENT -> "Hohe Fruchtungswahrscheinlichkeit in den nächsten 24–48 Stunden."
            finalScorePercent >= 50 -> "Bedingungen bauen sich auf. Noch 2–3 Tage Geduld."
            else -> "Aktuell noch zu trocken, zu kalt oder außerhalb der Saison."
        }

        return SproutPredictionResult(spot, breakdown, isAlarm, headline, details, recommendation)
    }

    /**
     * Berechnet den Saisonfaktor über eine Gauß-Kurve um das Tagesdatum des Spots (Format "TT.MM").
     */
    private fun calculateSeasonScore(dateStr: String, currentDate: LocalDate): Double {
        try {
            // Destructuring reads only the first two parts of the date string. A string without a
            // dot throws and falls through to the 0.6 fallback.
            val (dayStr, monthStr) = dateStr.split(".")
            val day = dayStr.toInt()
            val month = monthStr.toInt()

            // The peak is placed in the observation's year. A date that does not exist in that
            // year, such as 29.02 in a non-leap year, throws and yields 0.6.
            val peakDate = LocalDate.of(currentDate.year, month, day)
            val peakDoy = peakDate.get(ChronoField.DAY_OF_YEAR)
            val currentDoy = currentDate.get(ChronoField.DAY_OF_YEAR)

            // Zyklische Distanz (z. B. Dezember <-> Januar)
            var diff = abs(currentDoy - peakDoy)
            // Wraps the distance around the year end. Days 360 and 5 are 355 apart, which becomes
            // 10.
            if (diff > 182) {
                diff = 365 - diff
            }

            // Toleranzbreite: Sigma = 24 Tage.
            val sigma = 24.0
            // A diff of 24 days (one sigma) gives about 0.61, and 48 days gives about 0.14. The
            // peak day itself gives 1.0.
            return exp(-0.5 * (diff.toDouble() / sigma).pow(2.0))
        } catch (e: Exception) {
            // Any parse or date error gives a neutral 0.6 instead of failing the whole evaluation.
            return 0.6
        }
    }

    /**
     * Berechnet den Regenfaktor basierend auf dem kumulativen 3d-/7d-Regen.
     */
    private fun calculateRainScore(spot: MushroomSpot, rain3d: Double, rain7d: Double): Double {
        // Both windows are summed as given, so the defaults below are compared against this
        // combined total.
        val totalRain = rain3d + rain7d
        
        // Custom thresholds apply only when both are set. A spot with just one falls back to its
        // category pair.
        val (minReq, idealReq) = if (spot.minRainMm != null && spot.idealRainMm != null) {
            Pair(spot.minRainMm, spot.idealRainMm)
        } else {
            when (spot.category) {
                MushroomCategory.STEINPILZ -> Pair(25.0, 45.0)
                MushroomCategory.PFIFFERLING -> Pair(30.0, 60.0)
                MushroomCategory.MARONE -> Pair(18.0, 35.0)
                MushroomCategory.PARASOL -> Pair(15.0, 30.0)
                MushroomCategory.HEXENROEHRling -> Pair(20.0, 40.0)
                MushroomCategory.BIRKENPILZ -> Pair(18.0, 35.0)
                MushroomCategory.KRAUSE_GLUCKE -> Pair(35.0, 65.0)
                MushroomCategory.FLIEGENPILZ -> Pair(25.0, 45.0)
                MushroomCategory.ROTKAPPE -> Pair(20.0, 40.0)
                MushroomCategory.BUTTERPILZ -> Pair(18.0, 35.0)
                MushroomCategory.CHAMPIGNON -> Pair(15.0, 30.0)
                MushroomCategory.MORCHEL -> Pair(20.0, 45.0)
                MushroomCategory.BOVIST -> Pair(15.0, 30.0)
                MushroomCategory.TROMPIFFERLING -> Pair(28.0, 55.0)
                MushroomCategory.GRUENE_KNOLLENBLAETTERPILZ -> Pair(25.0, 45.0)
                else -> Pair(20.0, 40.0)
            }
        }

        // Because the ideal is checked first, a spot whose minimum equals its ideal never reaches
        // the interpolation, which would divide by zero.
        return when {
            totalRain >= idealReq -> 1.0
            totalRain >= minReq -> {
                // Steinpilz defaults of 25 and 45 with 35 mm total give delta 0.5, which scores
                // 0.75.
                val delta = (totalRain - minReq) / (idealReq - minReq)
                0.5 + (delta * 0.5)
            }
            // Below the minimum, the score scales proportionally up to 0.5. For example, 12.5 mm
            // against a minimum of 25 gives 0.25. Totals of 5 mm or less get a floor of 0.05.
            totalRain > 5.0 -> {
                val delta = totalRain / minReq
                delta * 0.5
            }
            else -> 0.05
        }
    }

    /**
     * Bewertet die Durchschnittstemperatur gegen den Temperaturbereich (min, opt, max) der Art.
     */
    private fun calculateTempScore(spot: MushroomSpot, avgTemp: Double): Double {
        // The minimum and maximum must both be present. A missing optimum defaults to their
        // midpoint, so a range of 10 to 20 peaks at 15.
        val (minT, optT, maxT) = if (spot.idealTempMin != null && spot.idealTempMax != null) {
            val maxVal = spot.idealTempMax
            val optVal = spot.idealTempOpt ?: ((spot.idealTempMin + maxVal) / 2.0)
            Triple(spot.idealTempMin, optVal, maxVal)
        } else {
            when (spot.category) {
                // Steinpilz: 10–22 °C (Spitze 16 °C)
                MushroomCategory.STEINPILZ -> Triple(10.0, 16.0, 22.0)
                // Pfifferling: 12–24 °C
                MushroomCategory.PFIFFERLING -> Triple(12.0, 17.5, 24.0)
                // Marone: 8–20 °C
                MushroomCategory.MARONE -> Triple(8.0, 14.0, 20.0)
                // Parasol: 14–27 °C
                MushroomCategory.PARASOL -> Triple(14.0, 20.0, 27.0)
                // Hexenröhrling: 12–25 °C
                MushroomCategory.HEXENROEHRling -> Triple(12.0, 18.0, 25.0)
                // Birkenpilz: 10–22 °C
                MushroomCategory.BIRKENPILZ -> Triple(10.0, 15.0, 22.0)
                // Krause Glucke: 9–21 °C
                MushroomCategory.KRAUSE_GLUCKE -> Triple(9.0, 15.0, 21.0)
                // Fliegenpilz: 10–22 °C
                MushroomCategory.FLIEGENPILZ -> Triple(10.0, 15.5, 22.0)
                // Rotkappe: 10–23 °C
                MushroomCategory.ROTKAPPE -> Triple(10.0, 16.0, 23.0)
                // Butterpilz: 9–22 °C
                MushroomCategory.BUTTERPILZ -> Triple(9.0, 15.0, 22.0)
                // Champignon: 12–25 °C
                MushroomCategory.CHAMPIGNON -> Triple(12.0, 18.0, 25.0)
                // Morchel: 6–19 °C
                MushroomCategory.MORCHEL -> Triple(6.0, 13.0, 19.0)
                // Bovist: 12–26 °C
                MushroomCategory.BOVIST -> Triple(12.0, 19.0, 26.0)
                // Trompetenpfifferling: 10–21 °C
                MushroomCategory.TROMPIFFERLING -> Triple(10.0, 15.0, 21.0)
                // Grüne Knollenblätterpilz: 12–24 °C
                MushroomCategory.GRUENE_KNOLLENBLAETTERPILZ -> Triple(12.0, 18.0, 24.0)
                else -> Triple(10.0, 16.0, 24.0)
            }
        }

        // Both bounds are inclusive. A value equal to minT scores 0.4, and a value equal to maxT
        // scores 0.3.
        return when {
            avgTemp < minT -> 0.05
            avgTemp > maxT -> 0.05
            avgTemp <= optT -> {
                // Linear von min zu opt (0.4 bis 1.0)
                val delta = (avgTemp - minT) / (optT - minT)
                // For Steinpilz (10/16/22), 13 °C gives delta 0.5 and scores 0.7.
                0.4 + (delta * 0.6)
            }
            else -> {
                // Linear von opt zu max (1.0 bis 0.3)
                val delta = (avgTemp - optT) / (maxT - optT)
                // For Steinpilz, 19 °C gives delta 0.5 and scores 0.65. The falling side is
                // steeper than the rising side.
                1.0 - (delta * 0.7)
            }
        }
    }

    // Bewertet die Bodenfeuchte in Prozent.
    private fun calculateMoistureScore(soilMoisturePercent: Int): Double {
        // Values from 20 to 24 and above 70 match no listed range and score 0.4. This includes
        // readings over 100.
        return when (soilMoisturePercent) {
            in 35..55 -> 1.0 // Ideal
            in 25..34 -> 0.6 // Eher trocken
            in 56..70 -> 0.75 // Feucht
            in Int.MIN_VALUE..19 -> 0.1   // Sehr trocken
            else -> 0.4
        }
    }

    // Erstellt den Benachrichtigungstext für einen Spot.
    private fun buildNotificationText(spot: MushroomSpot, weather: RecentWeatherObservation, breakdown: SproutScoreBreakdown): String {
        // Both values are truncated, not rounded, so 34.9 mm is shown as 34 and -0.7 °C as 0.
        val totalRain = (weather.rainPast3DaysMm + weather.rainPast7DaysMm).toInt()
        val temp = weather.currentAvgTempCelsius.toInt()

        return "Spot '${spot.name}': $totalRain mm Regen + $temp°C. Fruchtungs-Wahrscheinlichkeit: ${breakdown.totalScorePercent}%."
    }
}
