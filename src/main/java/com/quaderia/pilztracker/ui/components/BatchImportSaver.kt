/*
 * Turns batch import items into MushroomSpot records and saves them together. It first sets the
 * processing flag and progress text. It then fetches historical climate for each item, one after
 * another, builds every spot from the item, its AI result or fallbacks, and hands the full list to
 * the repository in a single call. Afterwards it clears the flag, shows a toast, reports the count
 * and dismisses. The caller's callbacks run only after the repository call returns.
 */
package com.quaderia.pilztracker.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.model.WeatherSummary
import com.quaderia.pilztracker.util.WeatherService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun saveBatchImport(
    toImport: List<BatchImportItem>,
    context: Context,
    onImportComplete: (Int) -> Unit,
    onDismiss: () -> Unit,
    isProcessing: MutableState<Boolean>,
    progressText: MutableState<String>
) {
    isProcessing.value = true
    progressText.value = "Speichere ${toImport.size} Fundstellen..."

    // The weather fetches suspend one at a time, so total time grows with the number of items. The
    // note timestamp records when the save ran, not when the mushroom was found.
    val finalSpots = toImport.map { item ->
        val weather = try {
            WeatherService.fetchHistoricalClimate(item.latitude, item.longitude, item.dateFormatted)
        } catch (e: Exception) {
            // Any exception from the lookup yields a fixed summary for this item, so one failed
            // fetch does not stop the import of the rest.
            WeatherSummary(0.0, 12.0, 25.0, 16.0, 42)
        }

        // Fields the AI did not provide stay null, except the scientific name and the habitat,
        // which fall back to the category's scientific name and a fixed habitat text.
        MushroomSpot(
            id = item.id,
            name = item.spotName,
            scientificName = item.aiResult?.speciesLatin ?: item.category.scientificName,
            category = item.category,
            latitude = item.latitude,
            longitude = item.longitude,
            altitudeMeters = item.altitudeMeters,
            year = item.year,
            dateFormatted = item.dateFormatted,
            timeFormatted = item.timeFormatted,
            quantityFound = 1,
            habitat = item.aiResult?.habitat?.primaryHabitat ?: "Wald-Fundstelle (Batch-Import)",
            notes = "Automatisch importiert am ${SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).format(Date())} via Massenimport." +
                    (item.aiResult?.let { ai ->
                        "\n• KI: ${ai.speciesGerman} (${ai.confidencePercent}%)\n" +
                        "• Status: ${ai.edibility.label}\n" +
                        "• Merkmale: ${ai.visualFeaturesSummary}"
                    } ?: ""),
            weather = weather,
            photoUri = item.localFilePath,
            ratingStars = 5,
            customSpeciesName = item.aiResult?.speciesGerman,
            customEdibility = item.aiResult?.edibility,
            customEmoji = item.aiResult?.emoji,
            idealTempMin = item.aiResult?.tempMin,
            idealTempOpt = item.aiResult?.tempOpt,
            idealTempMax = item.aiResult?.tempMax,
            minRainMm = item.aiResult?.minRainMm,
            idealRainMm = item.aiResult?.idealRainMm,
            customGrowthRecipe = item.aiResult?.growthRecipe
        )
    }

    // Every spot is stored through one batch call. Ids are taken directly from the import items.
    MushroomRepository.addSpotsBatch(finalSpots, context)

    isProcessing.value = false
    Toast.makeText(
        context,
        "✅ ${finalSpots.size} Fundstellen erfolgreich importiert & gespeichert!",
        Toast.LENGTH_LONG
    ).show()
    // The reported count is the number of built spots, which always equals toImport.size.
    // onDismiss is called after this.
    onImportComplete(finalSpots.size)
    onDismiss()
}
