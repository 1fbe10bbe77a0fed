package com.quaderia.pilztracker.ui.map

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.quaderia.pilztracker.model.MushroomSpot

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes each spot's photo into a square thumbnail of at least 96 px, keyed by spot id; spots
 * already in the map are skipped, so repeated calls only load new ones.
 */
internal suspend fun loadThumbnails(
    spots: List<MushroomSpot>,
    thumbnailBitmaps: SnapshotStateMap<String, ImageBitmap>,
) {
    for (spot in spots) {
        val uri = spot.photoUri
        if (uri != null && uri.isNotBlank() && !thumbnailBitmaps.containsKey(spot.id)) {
            try {
                val file = File(uri)
                if (file.exists()) {
                    val bitmap = decodeDownsampledThumbnail(file, 96, 96)
                    if (bitmap != null) {
                        // Setting state on the Main dispatcher
                        withContext(Dispatchers.Main) {
                            // Any failure while reading or decoding leaves this spot without an
                            // entry and moves on to the next.
                            thumbnailBitmaps[spot.id] = bitmap.asImageBitmap()
                        }
                    }
                }
            } catch (e: CancellationException) {
                // The caller was cancelled: stop instead of decoding the remaining photos
                throw e
            } catch (e: Exception) {
                // Skip this picture
            }
        }
    }
}
