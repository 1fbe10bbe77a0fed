/*
 * Covers batch import of several photos. The picked JPEGs are analysed and compared with saved
 * spots so duplicates are flagged, each is given its GPS or a fallback position, and the items are
 * edited and saved. The first test writes three JPEGs, some with GPS and capture time, and answers
 * the picker with them. It then drives the dialog's checkboxes, category popup and name field, and
 * checks the repository, the copied photos and spots.json. The second test checks the duplicate
 * rule on MushroomRepository alone, using the demo spots and 111320 metres per degree of latitude.
 */
package com.quaderia.pilztracker

import android.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.model.MushroomCategory
import com.quaderia.pilztracker.util.WeatherService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1800dp-xhdpi")
class BatchImportTest {
    private val app = AppRule()
    private val compose = appComposeRule(mainThreadEffects = true)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun threePhotosBecomeItemsTheDuplicateStaysOutAndTheSelectedOnesAreSaved() {
        val dir = app.context.cacheDir
        // This photo has GPS that matches no saved spot, so it keeps its own coordinates. Its
        // capture date prefills the date field.
        val withGps = writeJpeg(File(dir, "a.jpg"), Color.rgb(150, 100, 50), gps = 51.3 to 10.6, dateTime = "2026:09:20 11:00:00")
        // Taken at the demo Steinpilz spot, same day and minute: a duplicate.
        val duplicate = writeJpeg(File(dir, "b.jpg"), Color.rgb(120, 80, 40), gps = 51.1684 to 10.4521, dateTime = "2026:09:14 10:15:00")
        // No GPS here, so a fallback position is used; the saved spot's latitude of 50.985 comes
        // from it.
        val noGps = writeJpeg(File(dir, "c.jpg"), Color.rgb(200, 170, 60))
        app.launch()
        compose.onNodeWithContentDescription("Batch-Import").performClick()
        compose.onNodeWithText("Fotos auswählen (Mehrfachauswahl)").performClick()
        app.answerPicker(withGps, duplicate, noGps)
        // Analysis runs in the background; the summary line appears once all three photos are
        // done.
        compose.waitFor { compose.onAllNodesWithTextCount("3 Fotos analysiert") == 1 }

        // Three analysed but two selected: the duplicate starts unticked.
        compose.onNodeWithText("3 Fotos analysiert • 2 zum Import ausgewählt").assertExists()
        compose.onNodeWithText("Bereits getrackt als 'Pracht-Steinpilze am Fichtenhang'", substring = true).assertExists()
        compose.onNodeWithText("📍 GPS: 51.30000, 10.60000").assertExists()
        compose.onNodeWithText("📍 Kein GPS im Foto – Ersatzposition verwendet").assertExists()
        compose.onNode(hasSetTextAction() and hasText("20.09.2026")).assertExists()
        // Only toggles inside the dialog are taken, in photo order, so index 1 is the duplicate's
        // checkbox.
        val boxes = compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
        boxes[1].assertIsOff()

        // Nothing selected: saving is refused.
        boxes[0].performClick()
        boxes[2].performClick()
        compose.onNodeWithText("Alle 0 Funde speichern").assertIsNotEnabled()
        // Both are ticked again so the two photos that are not duplicates are saved.
        boxes[0].performClick()
        boxes[2].performClick()

        // The first category dropdown belongs to the first photo. The choice is taken from inside
        // the popup so a same-named label elsewhere isn't clicked.
        compose.onAllNodesWithText("Pilz-Kategorie").onFirst().performClick()
        compose.onNode(hasText("🧽 Krause Glucke") and hasAnyAncestor(isPopup())).performClick()
        compose.onAllNodes(hasSetTextAction() and hasText("Pilzart (KI-Vorschlag – anpassen möglich)")).onFirst().apply {
            performTextClearance()
            performTextInput("Glucken-Stumpf")
        }
        // The button label counts the selected items, so it reads 2 again and must be enabled.
        compose.onNodeWithText("Alle 2 Funde speichern").assertIsEnabled().performClick()
        // The demo data holds seven spots, so nine means both imports were added. The toast may
        // come later, hence the second wait.
        compose.waitFor { MushroomRepository.getAllSpots().size == 9 }
        compose.waitFor { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("✅ 2 Fundstellen erfolgreich importiert & gespeichert!", ShadowToast.getTextOfLatestToast())
        // The two imports come first in getAllSpots, ahead of the demo spots: the GPS photo, then
        // the one without.
        val (first, second) = MushroomRepository.getAllSpots()
        assertEquals("Glucken-Stumpf", first.name)
        assertEquals(MushroomCategory.KRAUSE_GLUCKE, first.category)
        assertEquals("20.09.2026", first.dateFormatted)
        // The stored weather must equal a fresh fetch for the same coordinates and capture date.
        assertEquals(runBlocking { WeatherService.fetchHistoricalClimate(51.3, 10.6, "20.09.2026") }, first.weather)
        assertTrue(File(first.photoUri!!).exists())
        assertEquals(50.985, second.latitude, 1e-9)
        assertTrue(File(second.photoUri!!).exists())
        // spots.json in filesDir holds the persisted list, so the edited name must have reached
        // disk, not only memory.
        assertTrue(File(app.context.filesDir, "spots.json").readText().contains("Glucken-Stumpf"))
    }

    @Test
    fun duplicatesMatchByFileNameByDateAndTimeWithin30MetresOrByDateWithin8Metres() {
        // Clearing and reloading the demo spots gives a known starting set whatever earlier state
        // was left.
        MushroomRepository.replaceAllSpots(emptyList())
        MushroomRepository.loadDemoSpots()
        val steinpilz = MushroomRepository.getSpotById("spot-steinpilz-2026")!!
        // This copy is far from every other spot and has another date, so it can only be found by
        // its photo file name.
        MushroomRepository.addSpot(steinpilz.copy(id = "with-photo", photoUri = "/data/spot_images/spot_abc.jpg", latitude = 10.0, dateFormatted = "01.01.2020"))
        // Turns metres north into degrees at 111320 m per degree; 25 m adds about 0.000225°.
        val north = { meters: Double -> steinpilz.latitude + meters / 111320.0 }

        // Upper-case name with no matching date or place still finds the spot, so the file-name
        // match ignores case and needs nothing else.
        assertEquals("with-photo", MushroomRepository.findDuplicateSpot("05.05.2025", "08:00", -30.0, 100.0, "SPOT_ABC.JPG")?.id)
        // Same date and time: 25 m lies inside the 30 m radius, and 35 m on the next line lies
        // outside.
        assertEquals(steinpilz.id, MushroomRepository.findDuplicateSpot("14.09.2026", "10:15", north(25.0), steinpilz.longitude)?.id)
        assertNull(MushroomRepository.findDuplicateSpot("14.09.2026", "10:15", north(35.0), steinpilz.longitude))
        // Same date, other time: 5 m matches, 10 m does not, so without a time match the radius
        // shrinks to 8 m.
        assertEquals(steinpilz.id, MushroomRepository.findDuplicateSpot("14.09.2026", "17:45", north(5.0), steinpilz.longitude)?.id)
        assertNull(MushroomRepository.findDuplicateSpot("14.09.2026", "17:45", north(10.0), steinpilz.longitude))
        // A day later at the exact spot is no duplicate: apart from the file name, every match
        // needs the same date.
        assertNull(MushroomRepository.findDuplicateSpot("15.09.2026", "10:15", steinpilz.latitude, steinpilz.longitude))
    }
}
