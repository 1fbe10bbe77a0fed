package com.quaderia.pilztracker.util

import com.quaderia.pilztracker.model.MushroomSpot

/**
 * Fruchtungs-Prognose eines Spots: Score-Aufschlüsselung, Alarm-Status und die Texte für Radar und Push.
 */
data class SproutPredictionResult(
    val spot: MushroomSpot,
    val score: SproutScoreBreakdown,
    val isAlarmTriggered: Boolean,
    val headline: String,
    val details: String,
    val recommendedAction: String
)
