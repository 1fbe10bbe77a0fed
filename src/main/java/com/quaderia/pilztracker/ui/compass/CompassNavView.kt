/*
 * Draws a full-screen compass that points from the user to a saved spot. bearingDegrees gives the
 * great-circle bearing, and the device heading is subtracted from it so the arrow turns as the
 * phone turns. MushroomRepository's rough distance decides between the arrow and the goal state
 * inside GOAL_RADIUS_METERS. Position and heading arrive as parameters, so the view redraws
 * whenever the caller's state changes. The only local state is the simulated walked distance,
 * which moves the position used for every number along a straight line toward the spot.
 */
package com.quaderia.pilztracker.ui.compass

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.ui.list.formatDistance
import com.quaderia.pilztracker.ui.theme.CardBorder
import com.quaderia.pilztracker.ui.theme.ForestDark
import com.quaderia.pilztracker.ui.theme.ForestGreen
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.RadarGreen
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Within this distance of the spot the goal counts as reached. */
internal const val GOAL_RADIUS_METERS = 15.0

/** Initial great-circle bearing from the first to the second point, in degrees 0..360 clockwise from north. */
internal fun bearingDegrees(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double {
    val phi1 = Math.toRadians(fromLat)
    val phi2 = Math.toRadians(toLat)
    val dLon = Math.toRadians(toLon - fromLon)
    // Forward-azimuth formula: y and x are the east and north parts of the initial direction. For
    // two points on the equator with the target further east, x is 0 and y is positive, so atan2
    // gives 90°.
    val y = sin(dLon) * cos(phi2)
    val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLon)
    // atan2 returns -180..180, and the +360 and modulo fold it into 0..360, so -90 (west) becomes
    // 270.
    return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
}

/**
 * Full-screen arrow navigation to a spot: distance, an arrow turned to the bearing less the device
 * heading, and the goal state near the spot. The two walk buttons move the own position toward the
 * spot, to try the navigation without walking.
 */
@Composable
fun CompassNavView(
    target: MushroomSpot,
    userLocation: Pair<Double, Double>?,
    deviceHeading: Float,
    onBack: () -> Unit
) {
    // Keyed on target.id, so opening another spot restarts at 0 m walked, while recompositions for
    // the same spot keep the value.
    var walkedMeters by remember(target.id) { mutableDoubleStateOf(0.0) }

    Column(
        modifier = Modifier.fillMaxSize().background(ForestDark).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, colors = IconButtonDefaults.iconButtonColors(contentColor = TextPrimary), content = backIcon)
            Column(Modifier.weight(1f)) {
                Text("${target.displayEmoji} ${target.name}", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(target.displaySpeciesName, color = TextSecondary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(32.dp))

        if (userLocation == null) {
            Text(
                "📡 Warte auf GPS-Signal…\nDie Richtung erscheint, sobald dein Standort bekannt ist.",
                color = TextSecondary,
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
            // Leaves the column after the header and the waiting text, so no distance, arrow or
            // walk buttons appear without a position.
            return@Column
        }

        val fullDistance = MushroomRepository.calculateRoughDistanceMeters(userLocation.first, userLocation.second, target.latitude, target.longitude)
        // Share of the real distance already walked, clamped so overshooting ends on the spot.
        // With a 100 m distance and 25 m walked this is 0.25. A zero distance counts as already
        // arrived.
        val fraction = if (fullDistance > 0.0) (walkedMeters / fullDistance).coerceIn(0.0, 1.0) else 1.0
        // Latitude and longitude are interpolated linearly in degrees between the user and the
        // spot, not along the great circle.
        val lat = userLocation.first + (target.latitude - userLocation.first) * fraction
        val lon = userLocation.second + (target.longitude - userLocation.second) * fraction
        // Distance from the simulated point. In the 100 m example with fraction 0.25 it is roughly
        // 75 m.
        val distance = MushroomRepository.calculateRoughDistanceMeters(lat, lon, target.latitude, target.longitude)
        // The goal state starts at 15 m or less; the limit is inclusive.
        val reached = distance <= GOAL_RADIUS_METERS
        // Arrow angle relative to the top of the phone. With a bearing of 30° and a heading of
        // 350°, (30 − 350 + 360) % 360 gives 40. roundToInt can yield 360 from 359.6, and the
        // final % 360 turns that into 0.
        val arrowDegrees = ((bearingDegrees(lat, lon, target.latitude, target.longitude) - deviceHeading + 360.0) % 360.0).roundToInt() % 360

        Canvas(
            modifier = Modifier
                .size(240.dp)
                .semantics { contentDescription = if (reached) "Ziel erreicht" else "Richtungspfeil $arrowDegrees°" }
        ) {
            // The ring turns RadarGreen once the goal is reached, otherwise it uses CardBorder.
            val ringColor = if (reached) RadarGreen else CardBorder
            drawCircle(color = ringColor, radius = size.minDimension / 2f - 4f, style = Stroke(width = 6f))
            if (reached) {
                drawCircle(color = ForestGreen, radius = size.minDimension / 4f)
            } else {
                // Rotates the drawing clockwise around the canvas centre. The arrow is built
                // pointing up, so 0° points to the top of the screen, straight ahead of the user.
                rotate(arrowDegrees.toFloat()) {
                    val c = center
                    // The 24 px inset keeps the arrow inside the ring, whose radius is half the
                    // size minus 4.
                    val r = size.minDimension / 2f - 24f
                    val arrow = Path().apply {
                        moveTo(c.x, c.y - r)
                        // Tip at the top, back corners at 0.55 r below the centre and a notch at
                        // 0.3 r, which gives a chevron shape.
                        lineTo(c.x + r * 0.35f, c.y + r * 0.55f)
                        lineTo(c.x, c.y + r * 0.3f)
                        lineTo(c.x - r * 0.35f, c.y + r * 0.55f)
                        close()
                    }
                    drawPath(arrow, color = GoldenAmber)
                    drawCircle(color = ForestDark, radius = 10f, center = c)
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        Text(
            if (reached) "🎯 Ziel erreicht!" else formatDistance(distance),
            color = if (reached) RadarGreen else TextPrimary,
            fontSize = 40.sp,
            fontWeight = FontWeight.Black
        )
        Text(
            if (reached) "Du stehst an der Fundstelle – viel Erfolg beim Sammeln!" else "bis zur Fundstelle",
            color = TextSecondary,
            fontSize = 13.sp
        )

        Spacer(Modifier.weight(1f))
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // Each press simulates 25 m of walking; both buttons are disabled once the goal is
            // reached.
            OutlinedButton(onClick = { walkedMeters += 25.0 }, enabled = !reached, content = distanceLabel)
            Spacer(Modifier.width(12.dp))
            // Sets the walked distance to the full distance, so the fraction is 1, the distance is
            // 0 and the goal state shows.
            Button(
                onClick = { walkedMeters = fullDistance },
                enabled = !reached,
                colors = ButtonDefaults.buttonColors(containerColor = ForestGreen),
                content = goalReachedLabel
            )
        }
    }
}
