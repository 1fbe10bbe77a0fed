/*
 * Imports one picked photo into the batch list. It copies the image into the spots folder, reads
 * its EXIF data and straightens it. It then checks the photo against stored spots, classifies it
 * and appends the result to the shared list on the main thread. Any exception ends the import for
 * that photo: the list is left unchanged and only a stack trace is printed.
 */
package com.quaderia.pilztracker.ui.components

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.model.MushroomCategory
import com.quaderia.pilztracker.util.ExifHelper
import com.quaderia.pilztracker.util.MushroomAiClassifier

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importSpotPhoto(
    uri: Uri,
    spotsDir: File,
    context: Context,
    defaultLat: Double,
    defaultLon: Double,
    importItems: SnapshotStateList<BatchImportItem>
) {
    try {
        // From Android 10, setRequireOriginal asks for the unredacted media so that location
        // metadata is kept; if that call throws, the plain URI is read instead.
        val uriToRead = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { MediaStore.setRequireOriginal(uri) } catch (e: Exception) { uri }
        } else uri

        // A random UUID name keeps repeated imports of the same photo from overwriting each other.
        val fileName = "spot_${UUID.randomUUID()}.jpg"
        val targetFile = File(spotsDir, fileName)

        // Both streams are closed by use even when the copy throws.
        context.contentResolver.openInputStream(uriToRead)?.use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        val exif = ExifHelper.extractExifFromFile(targetFile)
        // GPS counts only when the flag and both coordinates are present; missing coordinates fall
        // back to the caller's defaults, so lat and lon are never null.
        val hasGps = exif.hasGps && exif.latitude != null && exif.longitude != null
        val lat = exif.latitude ?: defaultLat
        val lon = exif.longitude ?: defaultLon
        val alt = exif.altitude ?: 390.0
        val dateStr = exif.dateFormatted
        val timeStr = exif.timeFormatted
        val year = exif.year

        // The bitmap from rewriting the file upright is preferred; if that yields null, the file
        // is rotated in memory instead, and null from both skips classification.
        val correctedBitmap = ExifHelper.normalizeAndSaveUpright(targetFile)
            ?: ExifHelper.loadAndRotateBitmap(targetFile.absolutePath)

        val duplicate = MushroomRepository.findDuplicateSpot(dateStr, timeStr, lat, lon, targetFile.name)

        val classResult = if (correctedBitmap != null) {
            MushroomAiClassifier.classifyMushroom(context, correctedBitmap, exif)
        } else null

        // A missing result gives MARONE with 75% confidence, and a missing or blank species builds
        // a name from the category: a German name "X (Y)" becomes "X-Fund".
        val aiCategory = classResult?.predictedCategory ?: MushroomCategory.MARONE
        val aiSpecies = classResult?.speciesGerman?.takeIf { it.isNotBlank() }
            ?: "${aiCategory.germanName.substringBefore(" (")}-Fund"
        val aiConfidence = classResult?.confidencePercent ?: 75

        val item = BatchImportItem(
            originalUri = uri,
            localFilePath = targetFile.absolutePath,
            previewBitmap = correctedBitmap,
            dateFormatted = dateStr,
            timeFormatted = timeStr,
            year = year,
            latitude = lat,
            longitude = lon,
            altitudeMeters = alt,
            hasGps = hasGps,
            category = aiCategory,
            spotName = aiSpecies,
            confidence = aiConfidence,
            duplicateOfSpotName = duplicate?.name,
            isSelected = duplicate == null,
            aiResult = classResult
        )

        // The state list is observed by the UI, so it is changed only on the main thread.
        withContext(Dispatchers.Main) {
            importItems.add(item)
        }
    } catch (e: Exception) {
        // The caller gets no signal of failure, and any file already copied stays in spotsDir.
        e.printStackTrace()
    }
}
