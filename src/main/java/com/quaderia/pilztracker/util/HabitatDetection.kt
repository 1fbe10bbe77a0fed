package com.quaderia.pilztracker.util

/**
 * Erkanntes Biotop rund um den Fund: Hauptlebensraum, Sicherheit in Prozent, Beschreibung und Waldtyp.
 */
data class HabitatDetection(
    val primaryHabitat: String,
    val confidencePercent: Int,
    val description: String,
    val forestType: String
)
