/*
 * One photo in a batch import: its source and local copy, capture time and position, proposed
 * category and spot, and an optional AI result.
 */
package com.quaderia.pilztracker.ui.components

import android.graphics.Bitmap
import android.net.Uri

import com.quaderia.pilztracker.model.MushroomCategory
import com.quaderia.pilztracker.util.AiClassificationResult

import java.util.UUID

/**
 * Each item gets a new random UUID as id unless one is passed; category and isSelected are var, so
 * they can change in place.
 */
data class BatchImportItem(
    val id: String = UUID.randomUUID().toString(),
    val originalUri: Uri,
    val localFilePath: String,
    val previewBitmap: Bitmap?,
    val dateFormatted: String,
    val timeFormatted: String,
    val year: Int,
    val latitude: Double,
    val longitude: Double,
    val altitudeMeters: Double,
    val hasGps: Boolean,
    var category: MushroomCategory,
    val spotName: String,
    val confidence: Int,
    val duplicateOfSpotName: String? = null, // name of the spot it duplicates, or null
    var isSelected: Boolean = true,
    val aiResult: AiClassificationResult? = null
)
