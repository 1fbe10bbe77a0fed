/*
 * Tests the map in two ways. First, that tiles fetched from the test server are drawn beside the
 * controls and that a tap on a marker badge opens its spot. Second, that OsmTileProvider keeps a
 * fetched tile on disk and can serve it after the server stops. The first test waits until every
 * zoom-16 tile request has been matched by a bump of OsmTileProvider.updateTrigger before reading
 * pixels. The second calls getTile directly and empties the provider's private memory cache by
 * reflection, forcing a read from disk.
 */
package com.quaderia.pilztracker

import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.quaderia.pilztracker.ui.map.OsmTileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapTest {
    private val app = AppRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    @Test
    fun mapDrawsTheStandInTilesAndAMarkerTapOpensItsSpot() {
        app.launch()
        // The capture result is discarded; it only makes the screen draw once before the wait.
        compose.onRoot().captureToBitmap()
        compose.waitFor {
            val asked = app.server.requests.count { it.startsWith("/tiles/topo/16/") }
            // Each tile asked for must have raised the update counter at least once, so all
            // requested tiles have arrived before pixels are read.
            asked > 0 && OsmTileProvider.updateTrigger.intValue >= asked
        }
        // Both bounds are in root coordinates. They give a row beside the control column and the
        // vertical middle of the map.
        val centerButton = compose.onNodeWithContentDescription("Auf Standort zentrieren").fetchSemanticsNode().boundsInRoot
        val zoomOut = compose.onNodeWithContentDescription("Herauszoomen").fetchSemanticsNode().boundsInRoot
        val screen = compose.onRoot().captureToBitmap()
        // A tile pixel at the left edge of the map, beside the control column, is no longer the dark background.
        val pixel = screen.getPixel(4, centerButton.top.toInt())
        // A summed RGB above 200 rules out a near-black pixel; the hex in the message shows what
        // was drawn instead.
        assertTrue("tile colour expected, got #${Integer.toHexString(pixel)}", Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 200)

        // The map is centred on the first spot; its badge sits 30 px above the pin tip.
        val mapCenterY = (centerButton.top + zoomOut.bottom) / 2f
        compose.onRoot().performTouchInput { click(Offset(width / 2f, mapCenterY - 30f)) }
        compose.mainClock.advanceTimeBy(500) // past the double-tap wait
        compose.onNodeWithText("Pracht-Steinpilze am Fichtenhang").assertExists()
        // Coordinates are shown with five decimals and hemisphere letters.
        compose.onNodeWithText("51.16840° N, 10.45210° E", substring = true).assertExists()
    }

    @Test
    fun aTileFetchedOnceComesFromTheDiskCacheWithTheServerStopped() {
        // The first getTile returns null while the fetch runs in the background, which assertNull
        // confirms.
        OsmTileProvider.init(ApplicationProvider.getApplicationContext())
        assertNull(OsmTileProvider.getTile(15, 17330, 10950, false))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s until the tile is available.
        while (OsmTileProvider.getTile(15, 17330, 10950, false) == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Exactly one request despite repeated polling: later calls are served from cache, not
        // fetched again.
        assertEquals(1, app.server.requests.count { it == "/tiles/osm/15/17330/10950.png" })

        // With the server closed no fetch can succeed, so a tile returned from now on must come
        // from disk.
        app.server.close()
        // A new start: the memory cache is empty, the disk cache stays.
        (OsmTileProvider::class.java.getDeclaredField("memoryCache").apply { isAccessible = true }.get(OsmTileProvider) as android.util.LruCache<*, *>).evictAll()
        val tile = OsmTileProvider.getTile(15, 17330, 10950, false)
        assertNotNull(tile)
        // The tile decoded from disk keeps its full 256×256 size.
        assertEquals(256, tile!!.width)
        assertEquals(256, tile.height)
    }
}
