/*
 * Turns pinch and drag gestures into updates of the shared zoom and center states. The pinch scale
 * becomes an additive change in zoom level, clamped to 11–19.5. The pan offset in pixels is
 * converted to degrees using the ground scale at the current latitude and zoom.
 */
package com.quaderia.pilztracker.ui.map

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow

internal class TransformGestureHandler(
    private val zoomLevel: MutableFloatState,
    private val currentCenterLat: State<Double>,
    private val currentZoomLevel: State<Float>,
    private val centerLat: MutableDoubleState,
    private val centerLon: MutableDoubleState,
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        scope.detectTransformGestures { _, pan, zoom, _ ->
            // Zoom update
            if (zoom != 1f && zoom > 0f) {
                // Converts the scale factor to zoom levels with log2, so doubling the pinch spread
                // adds 1 and halving it subtracts 1. Factors of 1 or below zero are skipped, since
                // the log would be zero or undefined.
                val zoomDelta = (ln(zoom.toDouble()) / ln(2.0)).toFloat()
                zoomLevel.floatValue = (zoomLevel.floatValue + zoomDelta).coerceIn(11f, 19.5f)
            }

            // Panning update
            val centerLatClamped = currentCenterLat.value.coerceIn(-80.0, 80.0)
            val latRad = Math.toRadians(centerLatClamped)
            // The 0.15 floor keeps the pixel scale and the longitude divisor from reaching zero
            // near the poles.
            val cosLat = cos(latRad).coerceAtLeast(0.15)
            val metersPerPixel =
                (156543.03392 * cosLat / 2.0.pow(currentZoomLevel.value.toDouble())).toFloat()

            // Dragging down (positive pan.y) raises the center latitude, so the map content
            // follows the finger. Latitude is clamped to ±85, while the scale uses ±80.
            val dy = pan.y * metersPerPixel
            centerLat.doubleValue =
                (centerLat.doubleValue + dy * (1.0 / 111320.0)).coerceIn(-85.0, 85.0)

            val dx = pan.x * metersPerPixel
            // Dragging right moves the center west. One ±360 step wraps the result back into
            // -180..180, e.g. 181 becomes -179.
            var newLon = centerLon.doubleValue - (dx * (1.0 / (cosLat * 111320.0)))
            if (newLon > 180.0) newLon -= 360.0 else if (newLon < -180.0) newLon += 360.0
            centerLon.doubleValue = newLon
        }
    }
}
