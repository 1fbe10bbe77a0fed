/*
 * Draws an interactive map of mushroom spots on a Compose Canvas, with a pulsing GPS dot, heading
 * cone, photo-badge markers and a 100 m scale bar. MushroomMapView holds the center latitude,
 * longitude and fractional zoom as state. Gestures and the right-hand buttons change that state,
 * and each redraw turns it into a meters-per-pixel value that every drawing helper shares. The
 * base layer is either OpenStreetMap tiles from OsmTileProvider or drawn contour lines. Spot
 * thumbnails are decoded off the main thread by decodeDownsampledThumbnail and cached by spot id.
 * Tap hit-testing repeats the marker geometry of drawMushroomThumbnailMarker (badge 30 px above
 * the pin tip, radius 41), so the two must be changed together.
 */
package com.quaderia.pilztracker.ui.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.exifinterface.media.ExifInterface
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.ui.theme.ForestDark
import com.quaderia.pilztracker.ui.theme.ForestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tan

/**
 * Centers first on the first spot, then on the user location, then on a fixed fallback coordinate.
 * After that the center only moves through gestures or the recenter button, not when spots or
 * userLocation change.
 */
@Composable
fun MushroomMapView(
    spots: List<MushroomSpot>,
    userLocation: Pair<Double, Double>?,
    deviceHeading: Float,
    onSpotSelected: (MushroomSpot) -> Unit,
    modifier: Modifier = Modifier
) {
    // Compute center coordinates
    val initialCenter = spots.firstOrNull()?.let { it.latitude to it.longitude } ?: userLocation ?: (51.1684 to 10.4521)
    
    // Center and zoom are remembered without keys, so recomposition with new spots keeps the
    // user's current view.
    var centerLat by remember { mutableDoubleStateOf(initialCenter.first) }
    var centerLon by remember { mutableDoubleStateOf(initialCenter.second) }
    // Zoom is fractional. Gestures and buttons keep it between 11 and 19.5, and 16 is the starting
    // value.
    var zoom by remember { mutableFloatStateOf(16f) }
    
    // OSM tile toggle, switched by the user via a map button
    var useOsm by remember { mutableStateOf(true) }

    // Subscribe to OsmTileProvider's download events so that Canvas re-renders when tiles land
    val tileTrigger = OsmTileProvider.updateTrigger.intValue

    // Gestures and updated lambda refs
    val currentLat by rememberUpdatedState(centerLat)
    // The pointerInput blocks below are keyed on Unit and are never restarted, so they read these
    // updated-state holders rather than the captured variables to see the latest center, zoom and
    // spot list.
    val currentLon by rememberUpdatedState(centerLon)
    val currentZoom by rememberUpdatedState(zoom)
    val currentSpots by rememberUpdatedState(spots)
    
    // Load downsampling thumbnail bitmaps in the background
    val thumbnailBitmaps = remember { mutableStateMapOf<String, ImageBitmap>() }
    // Restarts whenever the spots list changes, cancelling any decode still running. Entries
    // already in thumbnailBitmaps are skipped, so only newly added photos are decoded.
    LaunchedEffect(spots) {
        // File reads and bitmap decoding run on the IO dispatcher to stay off the main thread.
        withContext(Dispatchers.IO) {
            spots.forEach { spot ->
                if (!spot.photoUri.isNullOrEmpty() && !thumbnailBitmaps.containsKey(spot.id)) {
                    try {
                        val file = File(spot.photoUri)
                        if (file.exists()) {
                            // Requests at least 200 px per side. The result is a square crop that
                            // is not scaled down further, and the marker draws it into a 76 px
                            // circle.
                            val bitmap = decodeDownsampledThumbnail(file, 200, 200)
                            if (bitmap != null) {
                                thumbnailBitmaps[spot.id] = bitmap.asImageBitmap()
                            }
                        }
                    } catch (e: Exception) {
                        // Ignore decoding errors
                    }
                }
            }
        }
    }

    // Pulsing blue GPS dot transition (expands 18→40px, fades 0.75→0)
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Both animations share the 1400 ms linear restart cycle, so they stay in step: halfway
    // through, the radius is 29 px and the alpha 0.375.
    val pulseRadius by infiniteTransition.animateFloat(
        initialValue = 18f,
        targetValue = 40f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulseRadius"
    )
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.75f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "pulseAlpha"
    )

    // A single measurer is reused for the emoji, year, species and scale-bar text on every frame.
    val textMeasurer = rememberTextMeasurer()

    // The two pointerInput modifiers are separate, so pan/pinch detection and tap detection each
    // run in their own gesture loop.
    Box(
        modifier = modifier
            .fillMaxSize()
            // Pan and pinch-zoom the map
            .pointerInput(Unit) {
                // log2 of the pinch factor adds one zoom level when the fingers spread to double
                // the distance, and removes one when they pinch to half.
                detectTransformGestures { _, pan, gestureZoom, _ ->
                    zoom = (currentZoom + log2(gestureZoom)).coerceIn(11f, 19.5f)
                    // Latitude is clamped to ±80° and cos is held at 0.15 or more. This keeps the
                    // meters-per-pixel value and the division by cosLat below from
                    // collapsing toward zero near the poles.
                    val cosLat = cos(Math.toRadians(currentLat.coerceIn(-80.0, 80.0))).coerceAtLeast(0.15)
                    // The scale is computed from the zoom value before this event's change.
                    // Example: at latitude 60° (cosLat 0.5) and zoom 16, 156543.03392 × 0.5 /
                    // 65536 gives about 1.194 m per px.
                    val metersPerPx = 156543.03392 * cosLat / 2.0.pow(currentZoom.toDouble())
                    // A downward drag (positive pan.y) moves the center north, so the map follows
                    // the finger. With 100 px at 1.194 m/px, that is 119.4 m, which the 111320
                    // factor turns into about 0.00107°.
                    centerLat = currentLat + pan.y * metersPerPx / 111320.0
                    // Longitude shrinks by cosLat as well, so a horizontal drag covers more
                    // degrees at high latitudes. Dragging right moves the center west.
                    centerLon -= pan.x * metersPerPx / (cosLat * 111320.0)
                }
            }
            // Tap on a marker badge selects the spot, double tap zooms in
            .pointerInput(Unit) {
                // A double tap adds one whole zoom level, capped at the same 19.5 limit as the
                // pinch.
                detectTapGestures(
                    onDoubleTap = { zoom = (currentZoom + 1f).coerceAtMost(19.5f) },
                    onTap = { tap ->
                        val latClamped = currentLat.coerceIn(-80.0, 80.0)
                        val cosLat = cos(Math.toRadians(latClamped)).coerceAtLeast(0.15)
                        val metersPerPx = (156543.03392 * cosLat / 2.0.pow(currentZoom.toDouble())).toFloat()
                        fun badgeCenter(spot: MushroomSpot): Offset {
                            // Uses the same projection as latLonToScreen in the Canvas, including
                            // the latitude clamp, so the hit position matches what was drawn.
                            val dx = (spot.longitude - currentLon) * (cosLat * 111320.0)
                            // The badge is drawn 30 px above the pin tip, which is why 30 is
                            // subtracted from the y coordinate here.
                            val dy = (spot.latitude - latClamped) * 111320.0
                            // The nearest badge center wins, and it must lie within 41 px, the
                            // badge radius. With overlapping badges, the one whose center is
                            // closest gets selected. An empty list or a tap far from every badge
                            // selects nothing.
                            return Offset(
                                size.width / 2f + (dx / metersPerPx).toFloat(),
                                size.height / 2f - (dy / metersPerPx).toFloat() - 30f
                            )
                        }
                        currentSpots
                            .minByOrNull { spot -> (tap - badgeCenter(spot)).getDistance() }
                            ?.takeIf { spot -> (tap - badgeCenter(spot)).getDistance() <= 41f }
                            ?.let { spot -> onSpotSelected(spot) }
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Everything in this block reads centerLat, centerLon, zoom, pulse values and the
        // thumbnail map, so any change to them redraws the canvas.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Reading the trigger while drawing redraws the canvas as soon as a tile lands.
            OsmTileProvider.updateTrigger.intValue
            // All drawing uses raw canvas pixels, not dp, so marker sizes and the 41 px hit radius
            // are in device pixels.
            val w = size.width
            val h = size.height

            // The clamped latitude is used for both projection and tiles. centerLat itself can
            // drift beyond ±80° through panning, but the drawing never goes past the clamp.
            val latClamped = centerLat.coerceIn(-80.0, 80.0)
            val cosLat = cos(Math.toRadians(latClamped)).coerceAtLeast(0.15)

            // Recomputed on each frame with the current zoom. At zoom 16 on the equator this is
            // about 2.389 m/px.
            val metersPerPx = ((156543.03392 * cosLat) /
                    (2.0.pow(zoom.toDouble()))).toFloat()

            // 1. Draw Map Base Layer & Terrain
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFF132216), Color(0xFF172B1A), Color(0xFF1A301E))
                )
            )

            // Draw Map Tiles/Terrain
            if (useOsm && zoom >= 11f) {
                // The tile style flag is always passed as true here. A missing tile is simply
                // skipped, leaving the gradient background visible until the tile arrives.
                drawOsmTiles(this, w, h, latClamped, centerLon, zoom, true)
            } else {
                // Reached only when the user has switched tiles off, since zoom never drops below
                // 11.
                drawForestMapTerrain(this, w, h, latClamped, centerLon, zoom)
            }

            // Convert lat/lon to screen
            fun latLonToScreen(lat: Double, lon: Double): Offset {
                // A flat projection around the center. Example: 0.001° east at cosLat 0.6 gives
                // 66.8 m, which at 2 m/px lands 33.4 px right of the canvas center.
                val dx = (lon - centerLon) * (cosLat * 111320.0)
                // Screen y grows downward, so a positive north offset is subtracted from the
                // center.
                val dy = (lat - latClamped) * 111320.0
                return Offset(w / 2f + (dx / metersPerPx).toFloat(), h / 2f - (dy / metersPerPx).toFloat())
            }

            // 2. Draw User Live Position GPS Marker
            userLocation?.let { (lat, lon) ->
                val pos = latLonToScreen(lat, lon)

                // Accuracy pulse circle
                drawCircle(
                    color = Color(0xFF29B6F6).copy(alpha = pulseAlpha),
                    radius = pulseRadius,
                    center = pos
                )

                // Directional cone / beam pointing to orientation
                withTransform({
                    // Compose rotates by degrees clockwise around the dot. Because the cone is
                    // built pointing up, a heading of 0 points it to the top of the screen.
                    rotate(deviceHeading, pivot = pos)
                }) {
                    // A triangle 48 px wide at its far end, 64 px above the dot, in the unrotated
                    // frame.
                    val conePath = Path().apply {
                        moveTo(pos.x, pos.y)
                        lineTo(pos.x - 24f, pos.y - 64f)
                        lineTo(pos.x + 24f, pos.y - 64f)
                        close()
                    }
                    // The gradient runs in the same unrotated frame, so it turns with the cone:
                    // strongest at the far end and transparent at the dot.
                    drawPath(
                        path = conePath,
                        brush = Brush.verticalGradient(
                            colors = listOf(Color(0xFF29B6F6).copy(alpha = 0.5f), Color.Transparent),
                            startY = pos.y - 64f,
                            endY = pos.y
                        )
                    )
                }

                // Solid standard blue dot
                drawCircle(
                    color = Color.White,
                    radius = 16f,
                    center = pos
                )
                // Layered circles (white 16, blue 13, white 5) are drawn after the cone, so the
                // dot covers the cone's tip.
                drawCircle(
                    color = Color(0xFF0288D1),
                    radius = 13f,
                    center = pos
                )
                // Order matters: each circle paints over the previous one, leaving a 3 px white
                // ring and a white center.
                drawCircle(
                    color = Color.White,
                    radius = 5f,
                    center = pos
                )
            }

            // 3. Draw Mushroom Pins (Thumbnails)
            spots.forEach { spot ->
                val pos = latLonToScreen(spot.latitude, spot.longitude)
                
                // Culling optimization
                if (pos.x in -120f..(w + 120f) && pos.y in -120f..(h + 120f)) {
                    // The 120 px margin keeps markers whose pin lies just off screen but whose
                    // badge or label still shows. Later spots in the list are drawn over earlier
                    // ones.
                    drawMushroomThumbnailMarker(this, spot, pos.x, pos.y, textMeasurer, thumbnailBitmaps[spot.id])
                }
            }

            // 4. Draw map scale bar
            drawMapOverlays(this, w, h, metersPerPx, textMeasurer)
        }

        // Action controls column docked to the right
        Column(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Recenter on GPS
            SmallFloatingActionButton(
                onClick = {
                    userLocation?.let { loc ->
                        centerLat = loc.first
                        // Prefers the live location and falls back to the first spot. With
                        // neither, the click does nothing.
                        centerLon = loc.second
                    } ?: spots.firstOrNull()?.let { first ->
                        centerLat = first.latitude
                        centerLon = first.longitude
                    }
                },
                containerColor = ForestSurfaceVariant,
                contentColor = GoldenAmber,
                shape = CircleShape
            ) {
                // Zoom is left unchanged when recentering.
                Icon(Icons.Filled.MyLocation, contentDescription = "Auf Standort zentrieren")
            }

            // Tile Toggles
            SmallFloatingActionButton(
                onClick = { useOsm = !useOsm },
                containerColor = if (useOsm) GoldenAmber else ForestSurfaceVariant,
                contentColor = if (useOsm) Color.Black else TextPrimary,
                shape = CircleShape
            ) {
                // Switching tiles off shows the contour fallback. The button colors reflect the
                // current mode.
                Icon(Icons.Filled.Map, contentDescription = "Kartenstil umschalten")
            }

            // Zoom In
            SmallFloatingActionButton(
                onClick = { if (zoom < 19.5f) zoom = (zoom + 0.5f).coerceAtMost(19.5f) },
                containerColor = ForestSurfaceVariant,
                contentColor = TextPrimary,
                shape = CircleShape
            ) {
                // The click handler above steps zoom by 0.5 up to 19.5. Tiles stop at level 17, so
                // higher zooms enlarge level-17 tiles: at 19.5 each one is drawn at 256 × 2^2.5 ≈
                // 1448 px.
                Icon(Icons.Filled.Add, contentDescription = "Hineinzoomen")
            }

            // Zoom Out
            SmallFloatingActionButton(
                onClick = { if (zoom > 11f) zoom = (zoom - 0.5f).coerceAtLeast(11f) },
                containerColor = ForestSurfaceVariant,
                contentColor = TextPrimary,
                shape = CircleShape
            ) {
                // The 11 floor matches the zoom >= 11 condition for tiles, so zooming out never
                // turns the tile layer off on its own.
                Icon(Icons.Filled.Remove, contentDescription = "Herauszoomen")
            }
        }
    }
}

/**
 * Draws OpenStreetMap tiles (standard or topographic style)
 * over the dark background of the Compose Canvas.
 */
private fun drawOsmTiles(
    scope: DrawScope,
    w: Float,
    h: Float,
    centerLat: Double,
    centerLon: Double,
    zoomLevel: Float,
    useTopo: Boolean
) {
    // The integer tile level is clamped to 11–17, and the fractional remainder becomes scaling.
    // Example: zoom 16.5 loads level-16 tiles.
    val osmZ = zoomLevel.toInt().coerceIn(11, 17)
    // n is the number of tiles per side at this level, e.g. 65536 at level 16.
    val n = 1 shl osmZ
    
    // Fractional Web Mercator tile coordinates of the map center
    val tileXd = (centerLon + 180.0) / 360.0 * n
    // Web Mercator tile y. The ±85° clamp keeps tan finite. The equator maps to n/2, and north
    // gives smaller values.
    val tileYd = (1.0 - asinh(tan(Math.toRadians(centerLat.coerceIn(-85.0, 85.0)))) / PI) / 2.0 * n

    // Scale factor between standard 256x256 tile sizes and smooth zoom differences
    val tileScale = 2.0.pow((zoomLevel - osmZ).toDouble()).toFloat()
    // Example: at zoom 16.5 with level 16, the scale is 2^0.5 ≈ 1.414, so each tile covers about
    // 362 px.
    val pixelScale = 256f * tileScale

    // Screen half-sizes: the fractional center tile coordinate is placed at this point.
    val cw = w / 2f
    val ch = h / 2f

    // The tile containing the center. Coordinates are never negative here, so toInt truncation
    // acts as floor.
    val startTx = tileXd.toInt()
    val startTy = tileYd.toInt()

    // Tile range to fill Canvas completely plus boundaries
    val tileRadiusX = ceil(w / (2f * pixelScale)).toInt() + 1
    // Example: w = 1080 at 256 px per tile gives ceil(2.11) + 1 = 4, so 9 columns are drawn. The
    // extra ring covers fractional offsets.
    val tileRadiusY = ceil(h / (2f * pixelScale)).toInt() + 1

    // Tiles are fetched in column order outward from the leftmost column.
    for (xOff in -tileRadiusX..tileRadiusX) {
        for (yOff in -tileRadiusY..tileRadiusY) {
            val tx = startTx + xOff
            val ty = startTy + yOff

            // Indices beyond the tile grid are skipped with no wrap-around, so past the edges the
            // background shows.
            if (tx < 0 || tx >= n || ty < 0 || ty >= n) continue

            // Returns null when no bitmap is at hand. The draw trigger read in the Canvas causes a
            // later redraw.
            val tile = OsmTileProvider.getTile(osmZ, tx, ty, useTopo)
            
            // Pixel left-top coordinate relative to center
            val drawX = cw + ((tx - tileXd) * pixelScale).toFloat()
            // Same as x, with tile rows increasing downward on screen.
            val drawY = ch + ((ty - tileYd) * pixelScale).toFloat()

            // Tiles with no bitmap are left undrawn, with no placeholder.
            if (tile != null) {
                // Draw PNG tile stretched slightly over seams to avoid sub-pixel anti-aliasing lines
                val dw = ceil(pixelScale).toInt()
                // Tiles are square, so height equals width.
                val dh = ceil(pixelScale).toInt()
                // Drawn at 65% opacity over the dark gradient drawn before.
                scope.drawImage(
                    image = tile,
                    dstOffset = IntOffset(drawX.roundToInt(), drawY.roundToInt()),
                    dstSize = IntSize(dw, dh),
                    alpha = 0.65f // Pleasant blend with dark UI theme
                )
            }
        }
    }
}

/**
 * Draws dark-green contour lines as a fallback terrain layer onto the map Canvas.
 */
private fun drawForestMapTerrain(
    scope: DrawScope,
    w: Float,
    h: Float,
    centerLat: Double,
    centerLon: Double,
    zoom: Float
) {
    // Ridgelines / Contours
    val lineColor = Color(0xFF223E27).copy(alpha = 0.35f)
    
    // Create slanted lines offset by coordinate modulo to simulate geography patterns
    val contourCount = 11
    // Eleven lines, evenly spaced from the top edge to the bottom edge.
    for (i in 0 until contourCount) {
        // i = 0 gives y 0 and i = 10 gives y = h. The modulo below wraps the last line back to the
        // phase offset.
        val yBase = (i.toFloat() / (contourCount - 1)) * h
        
        // Add static phase depending on map coordinate to make terrain match panning motion
        val geographicPhase = ((centerLat * 1000.0).toFloat() % 60f)
        // The latitude-based phase shifts every line together. Example: latitude 50.0 gives 50000
        // % 60 = 20, so all lines move 20 px down.
        val adjustedY = (yBase + geographicPhase) % h

        // The right end is offset by sin(i) × 18 px, giving each line a fixed slant between −18
        // and +18 px.
        scope.drawLine(
            color = lineColor,
            start = Offset(0f, adjustedY),
            end = Offset(w, adjustedY + sin(i.toDouble()).toFloat() * 18f),
            strokeWidth = 1f
        )
    }
}

/**
 * Draws a spot marker onto the map Canvas: a badge with the photo thumbnail
 * or emoji, a year badge and a species name label.
 */
private fun drawMushroomThumbnailMarker(
    scope: DrawScope,
    spot: MushroomSpot,
    screenX: Float,
    screenY: Float,
    textMeasurer: TextMeasurer,
    thumbnailBitmap: ImageBitmap? = null
) {
    // Every part of the marker is tinted with the spot category's color.
    val markerColor = Color(spot.category.colorHex)
    
    // 1. Draw drop guide path (Teardrop triangle shadow)
    val stickPath = Path().apply {
        // The triangle's tip is the exact projected coordinate, and its 16 px base sits 22 px
        // higher.
        moveTo(screenX, screenY) // Tip location
        // The badge (center 30 px up, radius 41) overlaps the triangle's base, so only the lower
        // tip shows.
        lineTo(screenX - 8f, screenY - 22f)
        lineTo(screenX + 8f, screenY - 22f)
        close()
    }
    // Drawn first so the badge paints over its upper part.
    scope.drawPath(stickPath, color = markerColor)

    // 2. Draw Rounded Photo Badge background
    val markerRadius = 41f
    // This 30 px lift and the 41 px radius are repeated in the tap hit test in MushroomMapView.
    val badgeCenterY = screenY - 30f // Elevated up the position from pin tip
    
    // A shadow circle shifted 3.5 px down and 0.5 px larger, peeking out below the badge.
    scope.drawCircle(
        color = Color.Black.copy(alpha = 0.55f),
        radius = markerRadius + 0.5f,
        center = Offset(screenX, badgeCenterY + 3.5f)
    )
    
    // The colored disc whose 3 px outer band stays visible as a ring around the photo or emoji.
    scope.drawCircle(
        color = markerColor,
        radius = markerRadius,
        center = Offset(screenX, badgeCenterY)
    )

    // 3. Draw Circular Photograph Image or fallback Emoji
    if (thumbnailBitmap != null) {
        // Clips to a 38 px-radius circle so the square thumbnail appears round.
        val clipPath = Path().apply {
            // The inset leaves the 3 px colored ring.
            val clipR = markerRadius - 3f
            // Same geometry as the destination square below, so the image fills the clip.
            addOval(Rect(screenX - clipR, badgeCenterY - clipR, screenX + clipR, badgeCenterY + clipR))
        }
        // Only draws inside this block are clipped. Later drawing is not.
        scope.clipPath(clipPath) {
            val clipR = markerRadius - 3f
            // The square thumbnail is scaled into a 76 × 76 px square, truncated to whole pixels.
            drawImage(
                image = thumbnailBitmap,
                dstOffset = IntOffset((screenX - clipR).toInt(), (badgeCenterY - clipR).toInt()),
                dstSize = IntSize((clipR * 2).toInt(), (clipR * 2).toInt())
            )
        }
        
        // Nested small color category dot indicator on the bubble's ring edge
        val innerDotR = 6.5f
        // Offsetting 26.6 px on both axes puts the dot about 37.6 px from the center (26.6 × √2),
        // on the photo's rim at the lower right.
        val innerDotX = screenX + 26.6f
        // The y offset matches x, so the dot sits on the 45° diagonal.
        val innerDotY = badgeCenterY + 26.6f
        // A filled dot in the category color, then a white outline of the same radius.
        scope.drawCircle(
            color = markerColor,
            radius = innerDotR,
            center = Offset(innerDotX, innerDotY)
        )
        // A 1.5 px white stroke separates the dot from the photo behind it.
        scope.drawCircle(
            color = Color.White,
            radius = innerDotR,
            center = Offset(innerDotX, innerDotY),
            style = Stroke(width = 1.5f)
        )
    } else {
        // Fallback to circular emoji icon
        scope.drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF2C4A32), Color(0xFF132216)),
                center = Offset(screenX, badgeCenterY),
                radius = markerRadius - 3f
            ),
            radius = markerRadius - 3f,
            center = Offset(screenX, badgeCenterY)
        )
        
        // Measured first so the emoji can be centered on the badge with half its width and height.
        val emojiLayout = textMeasurer.measure(
            text = spot.displayEmoji,
            style = TextStyle(
                fontSize = 19.sp
            )
        )
        // The style must match the measurement above, or the centering would be off.
        scope.drawText(
            textMeasurer = textMeasurer,
            text = spot.displayEmoji,
            // An explicit size keeps a marker at the canvas edge from measuring a negative width (the
            // year and species labels below do the same)
            size = Size(emojiLayout.size.width.toFloat(), emojiLayout.size.height.toFloat()),
            topLeft = Offset(
                screenX - emojiLayout.size.width / 2f,
                badgeCenterY - emojiLayout.size.height / 2f
            ),
            style = TextStyle(
                fontSize = 19.sp
            )
        )
    }

    // 4. Draw YEAR Badge above the marker (e.g. "2025")
    val yearText = spot.year.toString()
    // Measured to size the amber pill: text width plus 4 px on each side.
    val yearLayout = textMeasurer.measure(
        text = yearText,
        style = TextStyle(
            fontSize = 9.sp,
            color = Color.Black,
            fontWeight = FontWeight.Bold
        )
    )
    // A horizontal inset shared by the pill width and the text x offset.
    val yearPadding = 4f
    
    // Example: a 24 px-wide "2025" gives a 32 px pill.
    val yearWidth = yearLayout.size.width + yearPadding * 2f
    // The 4 px extra height pairs with the 2 px top offset of the text, centering it vertically.
    val yearHeight = yearLayout.size.height + 4f
    // Starts 10 px right of the pin's x, so it overlaps the badge's upper right.
    val yearLeft = screenX + 10f
    // 26 px above the badge center, inside the badge's 41 px radius.
    val yearTop = badgeCenterY - 26f
    
    // Drawn before the text so the text is on top.
    scope.drawRoundRect(
        color = GoldenAmber,
        topLeft = Offset(yearLeft, yearTop),
        size = Size(yearWidth, yearHeight),
        cornerRadius = CornerRadius(6f, 6f)
    )
    // The text is drawn at the measured size with the same style, so it fills the pill's inner
    // area.
    scope.drawText(
        textMeasurer = textMeasurer,
        text = yearText,
        size = Size(yearLayout.size.width.toFloat(), yearLayout.size.height.toFloat()),
        topLeft = Offset(yearLeft + yearPadding, yearTop + 2f),
        style = TextStyle(
            fontSize = 9.sp,
            color = Color.Black,
            fontWeight = FontWeight.Bold
        )
    )

    // 5. Draw Species Name Capsule Card below the marker
    // Strip any parenthesized suffix from the display name
    val speciesName = spot.displaySpeciesName.substringBefore(" (")
    
    // Measured once and used for the capsule size and the text box.
    val speciesLayout = textMeasurer.measure(
        text = speciesName,
        style = TextStyle(
            fontSize = 10.sp,
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
    )
    // Integer pixel sizes from the layout, promoted to Float in the arithmetic below.
    val textW = speciesLayout.size.width
    val textH = speciesLayout.size.height
    // 6 px horizontal inset on each side of the name.
    val padding = 6f
    
    // Example: an 80 px name gives a 92 px capsule.
    val labelWidth = textW + padding * 2f
    // Together with the 2 px text offset below, this gives 2 px of space above and below.
    val labelHeight = textH + 4f
    val labelCorner = 6f
    
    // Centered horizontally on the pin tip.
    val labelLeft = screenX - labelWidth / 2f
    // Sits just below the tip, unlike the badge, which sits above it.
    val labelTop = screenY + 4f
    
    // A translucent dark fill, then an outline in the category color with the same rectangle and
    // corners.
    scope.drawRoundRect(
        color = ForestDark.copy(alpha = 0.88f),
        topLeft = Offset(labelLeft, labelTop),
        size = Size(labelWidth, labelHeight),
        cornerRadius = CornerRadius(labelCorner, labelCorner)
    )
    // The stroke straddles the fill edge, half inside and half outside.
    scope.drawRoundRect(
        color = markerColor.copy(alpha = 0.85f), // Thin border matching type color
        topLeft = Offset(labelLeft, labelTop),
        size = Size(labelWidth, labelHeight),
        cornerRadius = CornerRadius(labelCorner, labelCorner),
        style = Stroke(width = 1.2f)
    )
    // The text's top-left is offset by the padding, matching the capsule's insets.
    scope.drawText(
        textMeasurer = textMeasurer,
        text = speciesName,
        size = Size(speciesLayout.size.width.toFloat(), speciesLayout.size.height.toFloat()),
        topLeft = Offset(labelLeft + padding, labelTop + 2f),
        style = TextStyle(
            fontSize = 10.sp,
            color = Color.White,
            fontWeight = FontWeight.SemiBold
        )
    )
}


/**
 * Decodes downsampled and exact-cropped bitmap from the given file.
 * Resolves coordinate rotations from EXIF tags and performs center-crop squaring
 * to yield a square photo preview.
 */
internal fun decodeDownsampledThumbnail(file: File, reqWidth: Int, reqHeight: Int): Bitmap? {
    // Any exception during decoding, rotating or cropping gives null, as does an unreadable file.
    return try {
        // Step 1: Sample dimensions check
        val options = BitmapFactory.Options().apply {
            // The first pass only reads the image dimensions without allocating pixels.
            inJustDecodeBounds = true
        }
        // The returned value is ignored; in this mode it carries no pixels, and the sizes land in
        // options.
        BitmapFactory.decodeFile(file.absolutePath, options)

        val srcWidth = options.outWidth
        val srcHeight = options.outHeight
        // Non-positive sizes mean the file could not be read as an image.
        if (srcWidth <= 0 || srcHeight <= 0) return null

        // Calculate inSampleSize (scaling factor)
        var inSampleSize = 1
        // Doubles the factor while halving again still keeps both sides at or above the request.
        // Example: 4000 × 3000 with 200 × 200 stops at 8 (500 × 375), because 16 would give a
        // height of 187.
        while (srcWidth / (inSampleSize * 2) >= reqWidth && srcHeight / (inSampleSize * 2) >= reqHeight) {
            // Only powers of two are produced, which BitmapFactory applies directly.
            inSampleSize *= 2
        }

        // Actually decode downsampled bitmap
        val optionsDecode = BitmapFactory.Options().apply {
            // A source already smaller than the request keeps inSampleSize 1 and is not enlarged.
            this.inSampleSize = inSampleSize
            // RGB_565 uses 2 bytes per pixel and has no alpha channel.
            inPreferredConfig = Bitmap.Config.RGB_565 // Memory efficient
        }
        // A null result from the real decode ends with null.
        val srcBitmap = BitmapFactory.decodeFile(file.absolutePath, optionsDecode) ?: return null

        // Step 2: Resolve orientation using EXIF tags
        var rotatedBitmap = srcBitmap
        // EXIF failures only skip rotation. The unrotated bitmap is still cropped.
        try {
            val exif = ExifInterface(file.absolutePath)
            // Missing tags default to normal, which leaves the bitmap as is.
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val matrix = Matrix()
            // Only the three pure rotations are handled. Mirrored and other orientations keep the
            // decoded pixels.
            when (orientation) {
                // Rotation copies into a new bitmap with filtering, swapping width and height for
                // 90 and 270.
                ExifInterface.ORIENTATION_ROTATE_90 -> {
                    matrix.postRotate(90f)
                    rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
                }
                ExifInterface.ORIENTATION_ROTATE_180 -> {
                    matrix.postRotate(180f)
                    rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
                }
                ExifInterface.ORIENTATION_ROTATE_270 -> {
                    matrix.postRotate(270f)
                    rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.width, srcBitmap.height, matrix, true)
                }
            }
        } catch (e: Exception) {
            // Keep original on error
        }

        // Step 3: Geometric center-crop to square
        val w = rotatedBitmap.width
        // These are measured after rotation, so the crop uses upright dimensions.
        val h = rotatedBitmap.height
        // The square's side is the shorter dimension.
        val size = Math.min(w, h)
        // Example: 500 × 375 gives size 375, x = 62, y = 0, cutting 62 or 63 px from each side.
        val x = (w - size) / 2
        val y = (h - size) / 2

        // createBitmap may return the same object when the crop covers the whole bitmap, which the
        // check below allows for.
        val croppedBitmap = Bitmap.createBitmap(rotatedBitmap, x, y, size, size)
        
        // Cleanup intermediate buffers
        if (croppedBitmap != rotatedBitmap && rotatedBitmap != srcBitmap) {
            // Frees only a rotated copy that is neither the result nor the original decode.
            rotatedBitmap.recycle()
        }
        
        // The result is square, but its side comes from sampling rather than being exactly
        // reqWidth.
        croppedBitmap
    } catch (e: Exception) {
        null
    }
}

/**
 * Draws a fixed 100 m scale bar in the bottom-left corner, using the same meters-per-pixel value
 * as the projection.
 */
private fun drawMapOverlays(
    scope: DrawScope,
    w: Float,
    h: Float,
    metersPerPx: Float,
    textMeasurer: TextMeasurer
) {
    // Scale bar for 100 meters
    val scaleBarMeters = 100.0
    // Example: at 2.389 m/px the bar is about 41.9 px wide. At zoom 11 on the equator (about 76.4
    // m/px) it shrinks to about 1.3 px.
    val scaleWidthPx = (scaleBarMeters / metersPerPx).toFloat()
    // A 24 px left inset and 36 px above the bottom edge.
    val barX = 24f
    // The bar's y coordinate is also the center of the end ticks.
    val barY = h - 36f
    
    // Draw scale bar line
    scope.drawLine(
        color = TextSecondary,
        start = Offset(barX, barY),
        end = Offset(barX + scaleWidthPx, barY),
        strokeWidth = 3f
    )
    
    // Draw T edges
    scope.drawLine(
        color = TextSecondary,
        start = Offset(barX, barY - 6f),
        end = Offset(barX, barY + 6f),
        strokeWidth = 2f
    )
    // The right tick follows the bar's computed width.
    scope.drawLine(
        color = TextSecondary,
        start = Offset(barX + scaleWidthPx, barY - 6f),
        end = Offset(barX + scaleWidthPx, barY + 6f),
        strokeWidth = 2f
    )

    // Scale text label
    scope.drawText(
        textMeasurer = textMeasurer,
        text = "${scaleBarMeters.toInt()} m",
        topLeft = Offset(barX + 8f, barY - 18f),
        style = TextStyle(
            fontSize = 10.sp,
            color = TextSecondary
        )
    )
}
