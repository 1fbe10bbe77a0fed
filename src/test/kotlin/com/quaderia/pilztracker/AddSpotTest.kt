/*
 * Exercises adding a spot through the UI under Robolectric, both by hand and from a photo, plus
 * the refusal of a nameless spot and ExifHelper on its own. The tests start from seven stored
 * spots. A successful save is detected by the count reaching eight, and the new spot is read as
 * the first entry. Requests recorded by app.server show that the weather archive was queried for
 * the spot's place and dates.
 */
package com.quaderia.pilztracker

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.exifinterface.media.ExifInterface
import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.util.ExifHelper
import com.quaderia.pilztracker.util.WeatherService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AddSpotTest {
    private val app = AppRule()
    private val compose = appComposeRule(mainThreadEffects = true)

    /**
     * The app rule is outer, so it is set up before and torn down after the compose rule.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Finds an editable node by its label text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun aSpotAddedByHandGetsTheWeatherOfItsPlaceAndDayAndIsSaved() {
        app.launch()
        compose.onNodeWithContentDescription("Add").performClick()
        field("Name der Fundstelle").performTextInput("Mein Steinpilzplatz")
        // Saving waits until the 3-day rain line shows once, so the form's weather is filled
        // before the spot is stored.
        compose.waitFor { compose.onAllNodesWithTextCount("mm (letzte 3 Tage)") == 1 }
        compose.onNodeWithText("Speichern").performClick()
        compose.waitFor { MushroomRepository.getAllSpots().size == 8 }

        // The spot just added is expected at the head of the list.
        val spot = MushroomRepository.getAllSpots().first()
        assertEquals("Mein Steinpilzplatz", spot.name)
        assertFalse(spot.id.startsWith("spot-"))
        assertEquals(SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(Date()), spot.dateFormatted)
        // The stored weather must equal a fresh fetch for the same coordinates and date.
        assertEquals(runBlocking { WeatherService.fetchHistoricalClimate(spot.latitude, spot.longitude, spot.dateFormatted) }, spot.weather)
        assertTrue(app.server.requests.any { it.startsWith("/v1/archive?latitude=${spot.latitude}&longitude=${spot.longitude}") })
        assertEquals("Fundstelle gespeichert: Mein Steinpilzplatz", ShadowToast.getTextOfLatestToast())
        assertTrue(File(app.context.filesDir, "spots.json").readText().contains("Mein Steinpilzplatz"))
    }

    @Test
    fun aPhotoFillsPlaceAndTimeFromExifAndTheSpeciesFromTheClassifier() {
        // The photo carries GPS 51.2/10.5 and a capture time, which the form must take over
        // instead of the current place and time.
        val photo = writeJpeg(File(app.context.cacheDir, "fund.jpg"), Color.rgb(140, 90, 40), gps = 51.2 to 10.5, dateTime = "2026:09:14 10:30:00")
        app.launch()
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText("📷 Foto wählen (GPS & Datum aus EXIF)").performClick()
        app.answerPicker(photo)
        compose.waitFor { compose.onAllNodesWithTextCount("🤖 KI-Vorschlag") == 1 }
        compose.onNodeWithText("Lokale Mykologie-Engine (On-Device)", substring = true).assertExists()
        field("Name der Fundstelle").performTextInput("Foto-Fund")
        compose.onNodeWithText("Speichern").performClick()
        compose.waitFor { MushroomRepository.getAllSpots().size == 8 }

        val spot = MushroomRepository.getAllSpots().first()
        assertEquals(51.2, spot.latitude, 1e-5)
        assertEquals(10.5, spot.longitude, 1e-5)
        // The asserted 512 m must match the altitude that writeJpeg puts into the photo.
        assertEquals(512.0, spot.altitudeMeters, 0.01)
        assertEquals("14.09.2026", spot.dateFormatted)
        assertEquals("10:30", spot.timeFormatted)
        assertEquals(2026, spot.year)
        assertEquals(spot.category.germanName, spot.customSpeciesName)
        // The archive window ends on the capture day and starts seven days earlier.
        assertTrue(app.server.requests.any { it.startsWith("/v1/archive?latitude=51.2&longitude=10.5&start_date=2026-09-07&end_date=2026-09-14") })
        val stored = File(spot.photoUri!!)
        // The photo must be copied into filesDir/spot_images and still decode there.
        assertEquals(File(app.context.filesDir, "spot_images"), stored.parentFile)
        assertTrue(BitmapFactory.decodeFile(stored.path) != null)
    }

    @Test
    fun savingWithoutANameIsRefused() {
        app.launch()
        compose.onNodeWithContentDescription("Add").performClick()
        compose.onNodeWithText("Speichern").performClick()
        assertEquals("Bitte gib der Fundstelle einen Namen.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("🍄 Neue Fundstelle").assertExists()
        // Still seven spots: the refused save stored nothing, and the add dialog stays open.
        assertEquals(7, MushroomRepository.getAllSpots().size)
    }

    @Test
    fun exifHelperReadsGpsAndTimeAndTurnsRotatedPhotosUpright() {
        val dir = app.context.cacheDir
        // A negative longitude checks that a western position is read back with its sign.
        val withGps = ExifHelper.extractExifFromFile(writeJpeg(File(dir, "a.jpg"), Color.GRAY, gps = 51.25 to -3.5, dateTime = "2025:10:01 07:05:09"))
        assertTrue(withGps.hasGps)
        assertEquals(51.25, withGps.latitude!!, 1e-5)
        assertEquals(-3.5, withGps.longitude!!, 1e-5)
        assertEquals(512.0, withGps.altitude!!, 0.01)
        assertEquals("01.10.2025", withGps.dateFormatted)
        assertEquals("07:05", withGps.timeFormatted)
        assertEquals(2025, withGps.year)

        // A photo without tags gives no GPS, no altitude and today's date.
        val plain = ExifHelper.extractExifFromFile(writeJpeg(File(dir, "b.jpg"), Color.GRAY))
        assertFalse(plain.hasGps)
        assertNull(plain.latitude)
        assertNull(plain.altitude)
        assertEquals(SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(Date()), plain.dateFormatted)

        // A 40×20 image tagged as turned 90 degrees must load as 20×40 and be saved that way.
        val rotated = writeJpeg(File(dir, "c.jpg"), Color.GRAY, gps = 50.0 to 8.0, orientation = ExifInterface.ORIENTATION_ROTATE_90, width = 40, height = 20)
        val shown = ExifHelper.loadAndRotateBitmap(rotated.path)!!
        assertEquals(20, shown.width)
        assertEquals(40, shown.height)
        val upright = ExifHelper.normalizeAndSaveUpright(rotated)!!
        assertEquals(20, upright.width)
        val saved = BitmapFactory.decodeFile(rotated.path)
        assertEquals(20, saved.width)
        assertEquals(40, saved.height)
        // After saving, the orientation tag reads normal and the GPS tags survive the rewrite.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, ExifInterface(rotated.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        assertTrue(ExifHelper.extractExifFromFile(rotated).hasGps)
    }
}
