/*
 * Handles taps on the map canvas. A double tap raises the shared zoom level by one, capped at
 * 19.5. A single tap projects every spot to screen pixels around the current center, then passes
 * the nearest spot within 56 px to onSpotSelected. The center, zoom and spots are read through
 * State objects at tap time, so each tap sees their latest values.
 */
package com.quaderia.pilztracker.ui.map

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import com.quaderia.pilztracker.model.MushroomSpot

import kotlin.math.cos
import kotlin.math.pow

internal class TapSpotHandler(
    private val zoomLevel: MutableFloatState,
    private val currentCenterLat: State<Double>,
    private val currentZoomLevel: State<Float>,
    private val currentSpots: State<List<MushroomSpot>>,
    private val currentCenterLon: State<Double>,
    private val onSpotSelected: (MushroomSpot) -> Unit,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onDoubleTap = {
                zoomLevel.floatValue = (zoomLevel.floatValue + 1f).coerceAtMost(19.5f)
            },
            onTap = { offset ->
                val canvasWidth = scope.size.width.toFloat()
                val canvasHeight = scope.size.height.toFloat()

                val centerLatClamped = currentCenterLat.value.coerceIn(-80.0, 80.0)
                val latRad = Math.toRadians(centerLatClamped)
                val cosLat = cos(latRad).coerceAtLeast(0.15)
                val metersPerPixel =
                    (156543.03392 * cosLat / 2.0.pow(currentZoomLevel.value.toDouble())).toFloat()

                var closestSpot: MushroomSpot? = null
                var minDistance = 56f // tap target in pixels

                currentSpots.value.forEach { spot ->
                    val dx = (spot.longitude - currentCenterLon.value) * (111320.0 * cosLat)
                    // The latitude offset is measured from the clamped center, so when the center
                    // is beyond ±80° spots are placed relative to 80° rather than the true center.
                    val dy = (spot.latitude - centerLatClamped) * 111320.0

                    // Screen x grows east from the canvas middle. Dividing the metre offset by
                    // metersPerPixel gives pixels, e.g. 500 m at 2 m/px lands 250 px right of
                    // center.
                    val mx = canvasWidth / 2f + (dx / metersPerPixel).toFloat()
                    // Screen y grows downward, so northward offsets are subtracted. The extra 28
                    // px moves the hit point up, so taps are matched against a point slightly
                    // above the spot's projected position.
                    val my = canvasHeight / 2f - (dy / metersPerPixel).toFloat() - 28f

                    val distance =
                        kotlin.math.hypot((offset.x - mx).toDouble(), (offset.y - my).toDouble()).toFloat()
                    // The strict comparison, starting from 56, keeps only spots closer than 56 px
                    // and, on equal distance, the first one in list order.
                    if (distance < minDistance) {
                        minDistance = distance
                        closestSpot = spot
                    }
                }

                if (closestSpot != null) {
                    // The !! is needed because closestSpot is a local var reassigned inside the
                    // forEach lambda, which blocks Kotlin's smart cast.
                    onSpotSelected(closestSpot!!)
                }
            },
        )
    }
}
