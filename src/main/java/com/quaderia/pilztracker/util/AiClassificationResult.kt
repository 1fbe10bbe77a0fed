package com.quaderia.pilztracker.util

import com.quaderia.pilztracker.model.Edibility
import com.quaderia.pilztracker.model.MushroomCategory

/**
 * Ergebnis einer Pilzklassifizierung.
 * Enthält die visuellen Merkmale, den Standort, die Kandidaten und die Erkennungssicherheit.
 */
data class AiClassificationResult(
    val predictedCategory: MushroomCategory,
    val confidencePercent: Int,
    val visualFeaturesSummary: String,
    val habitat: HabitatDetection,
    val topCandidates: List<Pair<MushroomCategory, Int>>,
    val aiProviderUsed: String = "On-Device Heuristik",
    val speciesGerman: String = predictedCategory.germanName,
    val speciesLatin: String = predictedCategory.scientificName,
    val edibility: Edibility = predictedCategory.edibility,
    val emoji: String = predictedCategory.iconEmoji,
    val tempMin: Double? = null,
    val tempOpt: Double? = null,
    val tempMax: Double? = null,
    val minRainMm: Double? = null,
    val idealRainMm: Double? = null,
    val growthRecipe: String = predictedCategory.rainRecipe
)
