package com.quaderia.pilztracker

import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import com.quaderia.pilztracker.ui.map.OsmTileProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: `mvn -B test -Dtest=StartApp` launches MainActivity under Robolectric
 * with the stand-ins of stubs/ on this machine and writes the screen to target/pilztracker-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app = AppRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun start() {
        app.launch()
        val locationManager = app.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.1668; longitude = 10.4530; time = System.currentTimeMillis()
        })
        compose.onRoot().captureToBitmap() // the first draw asks for the tiles
        compose.onNodeWithText("Fundstellen aktiv", substring = true).assertExists()
        compose.waitFor {
            val asked = app.server.requests.count { it.startsWith("/tiles/") }
            asked > 0 && OsmTileProvider.updateTrigger.intValue >= asked
        }
        val file = File("target/pilztracker-start.png")
        file.outputStream().use { compose.onRoot().captureToBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        println("PilzTracker started; screenshot written to ${file.absolutePath}")
    }
}
