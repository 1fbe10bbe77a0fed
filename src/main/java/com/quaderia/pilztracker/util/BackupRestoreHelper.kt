package com.quaderia.pilztracker.util

import android.content.Context
import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.model.Edibility
import com.quaderia.pilztracker.model.MushroomCategory
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.model.WeatherSummary
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; all spot data comes from and goes to MushroomRepository, and images
 * live under filesDir/spot_images.
 */
object BackupRestoreHelper {

    /**
     * Exports all spots and image folder files to an outputStream in a ZIP format.
     */
    fun createBackupZip(context: Context, outputStream: OutputStream): Boolean {
        // Any exception during export, including one raised while closing the archive, is printed
        // and reported as false instead of being thrown.
        return try {
            // Closing the ZipOutputStream through use also closes the caller's outputStream, so
            // the caller cannot write to it afterwards.
            ZipOutputStream(BufferedOutputStream(outputStream)).use { zos ->
                val spots = MushroomRepository.getAllSpots()
                
                // 1. Create json payload array
                val jsonArray = JSONArray()
                for (spot in spots) {
                    val obj = JSONObject()
                    obj.put("id", spot.id)
                    obj.put("name", spot.name)
                    obj.put("scientificName", spot.scientificName)
                    obj.put("category", spot.category.name)
                    obj.put("latitude", spot.latitude)
                    obj.put("longitude", spot.longitude)
                    obj.put("altitudeMeters", spot.altitudeMeters)
                    obj.put("year", spot.year)
                    obj.put("dateFormatted", spot.dateFormatted)
                    obj.put("timeFormatted", spot.timeFormatted)
                    obj.put("quantityFound", spot.quantityFound)
                    obj.put("habitat", spot.habitat)
                    obj.put("notes", spot.notes)
                    obj.put("ratingStars", spot.ratingStars)
                    // A null photoUri is stored as an empty string, which restore treats as blank
                    // and turns back into null.
                    obj.put("photoUri", spot.photoUri ?: "")
                    
                    // These optional fields are left out entirely when null, so their keys are
                    // missing from the JSON rather than holding a JSON null.
                    spot.customSpeciesName?.let { obj.put("customSpeciesName", it) }
                    spot.customEdibility?.let { obj.put("customEdibility", it.name) }
                    spot.customEmoji?.let { obj.put("customEmoji", it) }
                    spot.idealTempMin?.let { obj.put("idealTempMin", it) }
                    spot.idealTempOpt?.let { obj.put("idealTempOpt", it) }
                    spot.idealTempMax?.let { obj.put("idealTempMax", it) }
                    spot.minRainMm?.let { obj.put("minRainMm", it) }
                    spot.idealRainMm?.let { obj.put("idealRainMm", it) }
                    spot.customGrowthRecipe?.let { obj.put("customGrowthRecipe", it) }
                    
                    // Weather is always written as a nested object, so restore's default
                    // WeatherSummary is used only for JSON that lacks it.
                    val weatherObj = JSONObject()
                    weatherObj.put("rainDayOfFindMm", spot.weather.rainDayOfFindMm)
                    weatherObj.put("rain3DaysPriorMm", spot.weather.rain3DaysPriorMm)
                    weatherObj.put("rain7DaysPriorMm", spot.weather.rain7DaysPriorMm)
                    weatherObj.put("avgTempCelsius", spot.weather.avgTempCelsius)
                    weatherObj.put("soilMoisturePercent", spot.weather.soilMoisturePercent)
                    obj.put("weather", weatherObj)
                    
                    jsonArray.put(obj)
                }
                
                // Add JSON text to ZIP
                zos.putNextEntry(ZipEntry("spots.json"))
                // toString(2) pretty-prints with two-space indentation, and UTF-8 matches the
                // charset restore uses to decode this entry.
                zos.write(jsonArray.toString(2).toByteArray(Charsets.UTF_8))
                zos.closeEntry()
                
                // 2. Add spot_images folder
                val imagesDir = File(context.filesDir, "spot_images")
                // Having no image folder is not an error; the backup then holds only spots.json.
                if (imagesDir.exists() && imagesDir.isDirectory) {
                    imagesDir.listFiles()?.forEach { file ->
                        if (file.isFile && file.length() > 0) {
                            // The spot_images/ prefix must match the prefix restore checks for, or
                            // the image would be ignored on import.
                            zos.putNextEntry(ZipEntry("spot_images/${file.name}"))
                            file.inputStream().use { fis ->
                                fis.copyTo(zos)
                            }
                            zos.closeEntry()
                        }
                    }
                }
                zos.flush()
            }
            // Reached only after use has closed the stream, which is when the ZIP's trailing
            // directory is written.
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Restores spots and images from a ZIP file inputStream.
     */
    fun restoreBackupZip(context: Context, inputStream: InputStream): Pair<Boolean, String> {
        // The folder is created up front because image entries may come before spots.json and are
        // written as soon as they are read.
        val imagesDir = File(context.filesDir, "spot_images").apply { if (!exists()) mkdirs() }
        val restoredSpots = mutableListOf<MushroomSpot>()
        
        try {
            // The return statements inside use leave the whole method directly, because use is
            // inline, and the stream is still closed.
            ZipInputStream(BufferedInputStream(inputStream)).use { zis ->
                var entry = zis.nextEntry
                var jsonContent: String? = null
                
                // Entries with other names, and directory entries, are read past without being
                // stored.
                while (entry != null) {
                    val name = entry.name
                    if (name == "spots.json") {
                        // Read entire JSON string
                        val out = ByteArrayOutputStream()
                        // copyTo on a ZipInputStream stops at the end of the current entry, so
                        // only spots.json's bytes are collected; if the archive holds spots.json
                        // twice, the later one wins.
                        zis.copyTo(out)
                        jsonContent = out.toString(Charsets.UTF_8.name())
                    } else if (name.startsWith("spot_images/") && !entry.isDirectory) {
                        // Restore image file locally; only the bare file name is used
                        val filename = File(name).name
                        val targetFile = File(imagesDir, filename)
                        // An existing image with the same file name is overwritten, and images
                        // extracted here stay on disk even if spots.json later proves missing or
                        // invalid.
                        targetFile.outputStream().use { fos ->
                            zis.copyTo(fos)
                        }
                    }
                    zis.closeEntry()
                    entry = zis.nextEntry
                }
                
                // Checked only after the whole archive is read, because spots.json may appear
                // after the image entries.
                if (jsonContent == null) {
                    return Pair(false, "Ungültiges Backup-Format: 'spots.json' fehlt.")
                }
                
                // Parse JSON
                val jsonArray = JSONArray(jsonContent)
                for (i in 0 until jsonArray.length()) {
                    val obj = jsonArray.getJSONObject(i)
                    
                    // A missing or unknown category name falls back to STEINPILZ, whose
                    // scientificName also becomes the default for a missing scientificName.
                    val categoryName = obj.optString("category", "STEINPILZ")
                    val category = try {
                        MushroomCategory.valueOf(categoryName)
                    } catch (e: Exception) {
                        MushroomCategory.STEINPILZ // fallback
                    }
                    
                    val weatherObj = obj.optJSONObject("weather")
                    // The defaults for single missing weather keys are the same as the values used
                    // when the whole weather object is absent.
                    val weather = if (weatherObj != null) {
                        WeatherSummary(
                            rainDayOfFindMm = weatherObj.optDouble("rainDayOfFindMm", 0.0),
                            rain3DaysPriorMm = weatherObj.optDouble("rain3DaysPriorMm", 0.0),
                            rain7DaysPriorMm = weatherObj.optDouble("rain7DaysPriorMm", 0.0),
                            avgTempCelsius = weatherObj.optDouble("avgTempCelsius", 16.0),
                            soilMoisturePercent = weatherObj.optInt("soilMoisturePercent", 40)
                        )
                    } else {
                        WeatherSummary(0.0, 0.0, 0.0, 16.0, 40)
                    }
                    
                    // Photo Uri Mapping: point to the restored image if it exists
                    val originalPhotoUri = obj.optString("photoUri", "").takeIf { it.isNotBlank() }
                    // Only the file name is kept: for example "/old/path/spot_images/a1.jpg"
                    // becomes "a1.jpg", which maps to this device's spot_images/a1.jpg if that was
                    // extracted, otherwise the original string is kept.
                    val restoredPhotoUri = originalPhotoUri?.let { uriStr ->
                        val fileName = File(uriStr).name
                        val targetFile = File(imagesDir, fileName)
                        if (targetFile.exists()) {
                            targetFile.absolutePath
                        } else uriStr
                    }
                    
                    // optString without a default returns an empty string for a missing key, so
                    // both a missing key and a blank value become null.
                    val customSpeciesName = obj.optString("customSpeciesName").takeIf { it.isNotBlank() }
                    val customEdibilityName = obj.optString("customEdibility").takeIf { it.isNotBlank() }
                    // An edibility name that does not match any Edibility constant becomes null
                    // instead of failing the whole restore.
                    val customEdibility = customEdibilityName?.let {
                        try { Edibility.valueOf(it) } catch (e: Exception) { null }
                    }
                    val customEmoji = obj.optString("customEmoji").takeIf { it.isNotBlank() }
                    
                    // has() distinguishes an omitted value, restored as null, from a present one;
                    // a present value that is not numeric yields NaN from optDouble.
                    val idealTempMin = if (obj.has("idealTempMin")) obj.optDouble("idealTempMin") else null
                    val idealTempOpt = if (obj.has("idealTempOpt")) obj.optDouble("idealTempOpt") else null
                    val idealTempMax = if (obj.has("idealTempMax")) obj.optDouble("idealTempMax") else null
                    val minRainMm = if (obj.has("minRainMm")) obj.optDouble("minRainMm") else null
                    val idealRainMm = if (obj.has("idealRainMm")) obj.optDouble("idealRainMm") else null
                    val customGrowthRecipe = obj.optString("customGrowthRecipe").takeIf { it.isNotBlank() }

                    // Each object gets a fallback for every field, so a spot is built even from an
                    // empty JSON object, with a random UUID as id when "id" is missing.
                    restoredSpots.add(
                        MushroomSpot(
                            id = obj.optString("id", UUID.randomUUID().toString()),
                            name = obj.optString("name", "Pilzfund"),
                            scientificName = obj.optString("scientificName", category.scientificName),
                            category = category,
                            latitude = obj.optDouble("latitude", 51.168),
                            longitude = obj.optDouble("longitude", 10.452),
                            altitudeMeters = obj.optDouble("altitudeMeters", 400.0),
                            year = obj.optInt("year", 2026),
                            dateFormatted = obj.optString("dateFormatted", "19.09.2026"),
                            timeFormatted = obj.optString("timeFormatted", "12:00"),
                            quantityFound = obj.optInt("quantityFound", 1),
                            habitat = obj.optString("habitat", "Waldboden"),
                            notes = obj.optString("notes", ""),
                            weather = weather,
                            photoUri = restoredPhotoUri,
                            ratingStars = obj.optInt("ratingStars", 5),
                            customSpeciesName = customSpeciesName,
                            customEdibility = customEdibility,
                            customEmoji = customEmoji,
                            idealTempMin = idealTempMin,
                            idealTempOpt = idealTempOpt,
                            idealTempMax = idealTempMax,
                            minRainMm = minRainMm,
                            idealRainMm = idealRainMm,
                            customGrowthRecipe = customGrowthRecipe
                        )
                    )
                }
                
                // Replace stored spots
                if (restoredSpots.isNotEmpty()) {
                    // The repository is changed only when at least one spot was parsed, and
                    // saveToDisk is called only on this path, after the replacement.
                    MushroomRepository.replaceAllSpots(restoredSpots)
                    MushroomRepository.saveToDisk(context)
                    return Pair(true, "✅ ${restoredSpots.size} Fundstellen & Fotos erfolgreich wiederhergestellt!")
                } else {
                    // An empty spot array leaves the repository untouched, although any extracted
                    // images remain in spot_images.
                    return Pair(false, "Keine Fundstellen in der Backup-Datei gefunden.")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Parsing errors, such as spots.json that is not a JSON array, end here and leave the
            // repository unchanged.
            return Pair(false, "Fehler beim Wiederherstellen: ${e.localizedMessage}")
        }
    }
}
