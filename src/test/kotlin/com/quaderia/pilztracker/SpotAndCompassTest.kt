/*
 * Tests the spot detail and delete flow, how stored spots with unknown or unreadable data are
 * handled, and compass navigation driven by simulated GPS fixes and rotation-vector events.
 * SpotAndCompassTest runs the whole app with AppRule and edits spots.json between launches.
 * CompassRuleTest renders CompassNavView alone with Compose state for location and heading, so
 * each change recomposes the view and the arrow's content description can be checked. Distances
 * become degrees at 111320 m per degree of latitude, scaled by the cosine of the latitude for
 * longitude.
 */
package com.quaderia.pilztracker

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.ui.compass.CompassNavView
import java.io.File
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpotAndCompassTest {
    private val app = AppRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    /**
     * Opens the spot list from the main screen; called before each lookup in the list.
     */
    private fun openList() = compose.onNodeWithText("📋").performClick()

    @Test
    fun aSpotFromTheListShowsItsDetailsAndStaysDeletedAfterARestart() {
        app.launch()
        openList()
        compose.onNodeWithText("Goldenes Pfifferling-Nest").performClick()
        compose.onNodeWithText("Cantharellus cibarius").assertExists()
        compose.onNodeWithText("51.17120° N, 10.44890° E").assertExists()
        compose.onNodeWithText("415 m ü. NHN").assertExists()
        compose.onNodeWithText("🌧️ 34.5 mm (letzte 3 Tage)").assertExists()
        // The delete button lies below the visible area, so it is scrolled into view first.
        compose.onNodeWithText("Spot löschen").performScrollTo().performClick()
        assertEquals("Fundstelle gelöscht.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Goldenes Pfifferling-Nest").assertDoesNotExist()

        // After a restart six of the seven demo spots remain, so the delete reached storage.
        app.launch()
        compose.onNodeWithText("🌲 6 Fundstellen aktiv").assertExists()
        assertNull(MushroomRepository.getSpotById("spot-pfifferling-2026"))
    }

    @Test
    fun aSavedSpotOfAnUnknownSpeciesClaimsNoEdibility() {
        app.launch()
        val file = File(app.context.filesDir, "spots.json")
        // The first stored spot is given the category SCHWEFELPORLING. After the second launch its
        // card must read Ungenießbar, and no card may show the other edibility label.
        val saved = JSONArray(file.readText())
        saved.getJSONObject(0).put("category", "SCHWEFELPORLING").put("name", "Schwefelporling am Totholz")
        file.writeText(saved.toString())
        app.launch()
        openList()
        compose.onNode(hasText("Schwefelporling am Totholz") and hasText("Ungenießbar 🚫")).assertExists()
        compose.onNodeWithText("Bedingt essbar (gekocht) 🍳").assertDoesNotExist()
    }

    @Test
    fun savedSpotsThatCannotBeReadAreKeptWhenTheListIsSavedAgain() {
        // A record with only id and name. The app still starts with a list, and deleting its first
        // entry forces a save.
        val unreadable = """[{"id": "mein-platz", "name": "Mein Platz"}]"""
        File(app.context.filesDir, "spots.json").writeText(unreadable)
        app.launch()
        openList()
        compose.onNodeWithText(MushroomRepository.getAllSpots().first().name).performClick()
        compose.onNodeWithText("Spot löschen").performScrollTo().performClick()
        // That save must leave the unreadable original text unchanged in spots.json.bak.
        assertEquals(unreadable, File(app.context.filesDir, "spots.json.bak").readText())
    }

    @Test
    fun navigationFromSheetAndListFollowsLocationAndHeadingToTheGoal() {
        val sensorManager = app.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        // The sensor is registered before launch so it already exists when the app subscribes.
        shadowOf(sensorManager).addSensor(rotation)
        app.launch()
        fun heading(degrees: Double) {
            // A turn about the vertical axis by -degrees gives that azimuth.
            val half = Math.toRadians(-degrees) / 2
            // A unit quaternion (0, 0, sin h, cos h) is a turn of 2h about the vertical axis; for
            // 90° the values are (0, 0, −0.707, 0.707).
            shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(floatArrayOf(0f, 0f, sin(half).toFloat(), cos(half).toFloat()))
                    .setTimestamp(System.nanoTime()).build()
            )
        }
        fun moveTo(lat: Double, lon: Double) {
            val locationManager = app.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // past the 2 s between updates
            // Each fix carries the current elapsed-realtime stamp.
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        // 800 m south of the Marone spot (51.1648, 10.4587): the spot lies due north.
        moveTo(51.1648 - 800.4 / 111320.0, 10.4587)
        // Facing north with the spot due north, the arrow should read 0°.
        heading(0.0)

        openList()
        compose.onNodeWithText("Maronen-Plantage am Holzabfuhrweg").performClick()
        compose.onNodeWithText("🧭 Pfeilnavigation zum Spot starten").performScrollTo().performClick()
        compose.onNodeWithText("🌰 Maronen-Plantage am Holzabfuhrweg").assertExists()
        // 800.4 m south shows as 800 m, so the display rounds to whole metres.
        compose.onNodeWithText("800 m").assertExists()
        compose.onNodeWithContentDescription("Richtungspfeil 0°").assertExists()

        heading(90.0)
        // The arrow angle is bearing minus heading, wrapped into 0–359: 0 − 90 gives 270.
        compose.onNodeWithContentDescription("Richtungspfeil 270°").assertExists()
        moveTo(51.1648 - 500.4 / 111320.0, 10.4587)
        // A new fix updates the distance: 500.4 m now shows as 500 m.
        compose.onNodeWithText("500 m").assertExists()

        // The step button takes 25 m off the shown distance: 500 − 25 = 475.
        compose.onNodeWithText("🏃 -25 m").performClick()
        compose.onNodeWithText("475 m").assertExists()
        // Ziel! marks the goal by hand, without reaching it.
        compose.onNodeWithText("🎯 Ziel!").performClick()
        compose.onNodeWithText("🎯 Ziel erreicht!").assertExists()
        compose.onNodeWithContentDescription("Zurück zur Karte").performClick()
        // Going back to the map drops the goal screen.
        compose.onNodeWithText("🎯 Ziel erreicht!").assertDoesNotExist()

        // From the list card's own navigation icon
        compose.onAllNodesWithContentDescription("Navigieren").onFirst().performClick()
        // The first card in the list is the Steinpilz spot, so its icon navigates there.
        compose.onNodeWithText("👑 Pracht-Steinpilze am Fichtenhang").assertExists()
        compose.onNodeWithContentDescription("Zurück zur Karte").performClick()
    }
}

@RunWith(RobolectricTestRunner::class)
class CompassRuleTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun goalIsReachedWithin15MetresAndTheArrowPointsAlongTheBearingLessTheHeading() {
        // Any spot works here; the distances below are measured from its coordinates.
        val spot = MushroomRepository.getAllSpots().first()
        val location = mutableStateOf<Pair<Double, Double>?>(null)
        val heading = mutableStateOf(0f)
        // setContent reads both states, so assigning them later recomposes CompassNavView with the
        // new location and heading.
        compose.setContent { CompassNavView(spot, location.value, heading.value, onBack = {}) }
        // With no location yet, the view waits for a GPS signal.
        compose.onNodeWithText("📡 Warte auf GPS-Signal…", substring = true).assertExists()

        // 16 m north of the spot: not there yet, the spot lies south.
        location.value = spot.latitude + 16.4 / 111320.0 to spot.longitude
        compose.onNodeWithText("16 m").assertExists()
        // The spot lies due south, bearing 180°; with heading 0 the arrow reads 180°.
        compose.onNodeWithContentDescription("Richtungspfeil 180°").assertExists()
        heading.value = 200f
        // 180 − 200 = −20, which wraps to 340.
        compose.onNodeWithContentDescription("Richtungspfeil 340°").assertExists()

        // 200 m west: the spot lies east.
        location.value = spot.latitude to spot.longitude - 200 / (111320.0 * cos(Math.toRadians(spot.latitude)))
        // A degree of longitude spans 111320·cos(latitude) m. Due east is bearing 90°, and 90 −
        // 200 = −110 wraps to 250.
        compose.onNodeWithContentDescription("Richtungspfeil 250°").assertExists()

        // 14 m is within 15 m, so the goal counts as reached, while 16 m earlier was not.
        location.value = spot.latitude + 14 / 111320.0 to spot.longitude
        compose.onNodeWithText("🎯 Ziel erreicht!").assertExists()
        compose.onNodeWithContentDescription("Ziel erreicht").assertExists()
    }
}
