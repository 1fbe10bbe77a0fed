package com.quaderia.pilztracker.util

/**
 * Detaillierte Aufschlüsselung der vier Hauptfaktoren des Fruchtungs-Scores.
 */
data class SproutScoreBreakdown(
    val seasonScore: Double,    // 0.0 .. 1.0
    val rainScore: Double,      // 0.0 .. 1.0
    val tempScore: Double,      // 0.0 .. 1.0
    val moistureScore: Double,  // 0.0 .. 1.0
    val frostFactor: Double,    // 0.0 (bei Frost) oder 1.0 (kein Frost)
    val totalScorePercent: Int  // 0 .. 100
)
