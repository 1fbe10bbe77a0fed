/*
 * Imports picked photos one after another, handing each URI to importSpotPhoto on the IO
 * dispatcher together with the shared item list, and reports progress through Compose state that
 * isProcessing brackets.
 */
package com.quaderia.pilztracker.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun processBatchImport(
    importItems: SnapshotStateList<BatchImportItem>,
    context: Context,
    userLocation: Pair<Double, Double>?,
    uris: List<Uri>,
    isProcessing: MutableState<Boolean>,
    progressText: MutableState<String>,
    progressPercent: MutableFloatState
) {
    isProcessing.value = true
    // Drops items from an earlier run before new ones are collected.
    importItems.clear()

    val imageDir = File(context.filesDir, "spot_images")
    imageDir.mkdirs()

    // Fallback coordinates when no location is available
    val userLat = userLocation?.first ?: 50.985
    val userLon = userLocation?.second ?: 13.525

    uris.forEachIndexed { index, uri ->
        progressText.value = "Analysiere Foto ${index + 1} von ${uris.size}..."
        // Set before the photo is processed, so with 4 URIs the first shows 0.25 and the last 1.0.
        progressPercent.value = (index + 1f) / uris.size

        // Each photo finishes before the next progress update runs.
        withContext(Dispatchers.IO) {
            importSpotPhoto(uri, imageDir, context, userLat, userLon, importItems)
        }
    }

    isProcessing.value = false
}
