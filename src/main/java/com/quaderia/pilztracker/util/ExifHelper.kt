/*
 * Reads location and capture time from a photo's EXIF tags, and turns photos upright by their EXIF
 * orientation, either only in memory or by rewriting the file. Both bitmap methods share rotate,
 * which acts only on the three pure rotations. extractExifFromFile catches a failure to open the
 * EXIF data and then falls back to null location fields and the current time.
 */
package com.quaderia.pilztracker.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ExifHelper {

    /**
     * Reads GPS, altitude and the capture time of a photo. A photo without a capture time gets the
     * current date and time.
     */
    fun extractExifFromFile(file: File): ExifParsedData {
        // An unreadable file leaves exif null, so every location field is null and the date
        // becomes now.
        val exif = try { ExifInterface(file.absolutePath) } catch (e: Exception) { null }
        val latLong = exif?.latLong
        // Altitude counts only when its tag exists, because getAltitude returns the NaN default
        // when the tag is missing.
        val altitude = exif?.getAltitude(Double.NaN)?.takeIf { !it.isNaN() && exif.hasAttribute(ExifInterface.TAG_GPS_ALTITUDE) }
        // The original capture time is preferred over DateTime; a stored "2025:10:01 07:05:09"
        // formats to "01.10.2025", "07:05" and year 2025, and an unparseable string falls back to
        // now.
        val dateTime = (exif?.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) ?: exif?.getAttribute(ExifInterface.TAG_DATETIME))
            ?.let { runCatching { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(it) }.getOrNull() }
            ?: Date()
        return ExifParsedData(
            hasGps = latLong != null,
            latitude = latLong?.get(0),
            longitude = latLong?.get(1),
            altitude = altitude,
            dateFormatted = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(dateTime),
            timeFormatted = SimpleDateFormat("HH:mm", Locale.GERMAN).format(dateTime),
            year = Calendar.getInstance().apply { time = dateTime }.get(Calendar.YEAR)
        )
    }

    /**
     * Turns the photo upright by its EXIF orientation and writes it back, keeping its other EXIF
     * tags with the orientation set to normal. Returns the upright bitmap, or null when the file
     * cannot be decoded.
     */
    fun normalizeAndSaveUpright(file: File): Bitmap? {
        return try {
            val exif = ExifInterface(file.absolutePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // An undecodable file returns null before anything is written.
            val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null
            val upright = rotate(bitmap, orientation)
            // Identity check: rotate hands back the same bitmap for normal, undefined or mirrored
            // orientations, and the file is then left untouched.
            if (upright !== bitmap) {
                // The tags are read before the file is overwritten, because Bitmap.compress writes
                // a JPEG without EXIF; only KEPT_TAGS are restored, and every other tag is lost.
                val kept = KEPT_TAGS.associateWith { exif.getAttribute(it) }
                file.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                val newExif = ExifInterface(file.absolutePath)
                kept.forEach { (tag, value) -> if (value != null) newExif.setAttribute(tag, value) }
                // Orientation is reset to normal so a later loadAndRotateBitmap does not turn the
                // already upright pixels a second time.
                newExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
                newExif.saveAttributes()
            }
            upright
        } catch (e: Exception) {
            null
        }
    }

    /** Decodes the photo at [path] turned by its EXIF orientation, without changing the file. */
    fun loadAndRotateBitmap(path: String): Bitmap? {
        return try {
            val bitmap = BitmapFactory.decodeFile(path) ?: return null
            val orientation = ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            rotate(bitmap, orientation)
        } catch (e: Exception) {
            null
        }
    }

    private val KEPT_TAGS = listOf(
        ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME,
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF
    )

    private fun rotate(bitmap: Bitmap, orientation: Int): Bitmap {
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        val matrix = Matrix().apply { postRotate(degrees) }
        // A 90 or 270 degree turn swaps width and height, so a 40×20 bitmap comes out 20×40.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
