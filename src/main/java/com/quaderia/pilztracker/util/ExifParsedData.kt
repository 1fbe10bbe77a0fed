package com.quaderia.pilztracker.util

/**
 * Aus einem Foto gelesene EXIF-Werte. Ohne Aufnahmedatum stehen Datum und Uhrzeit auf der
 * aktuellen Zeit.
 */
data class ExifParsedData(
    val hasGps: Boolean,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val dateFormatted: String,
    val timeFormatted: String,
    val year: Int
)
