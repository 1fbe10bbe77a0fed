package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.ui.theme.AlertRed
import com.quaderia.pilztracker.ui.theme.ForestGreenLight
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.ForestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary
import com.quaderia.pilztracker.util.ExifHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bottom sheet with everything known about one spot, the compass start and the delete action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpotDetailSheet(
    spot: MushroomSpot,
    onNavigate: (MushroomSpot) -> Unit,
    onDismiss: () -> Unit,
    onDelete: (String) -> Unit
) {
    // Loads the photo off the main thread and reloads whenever photoUri changes. The value stays
    // null while loading, when there is no photo, and when decoding returns null, so the sheet
    // simply shows no image in those cases.
    val photo by produceState<ImageBitmap?>(null, spot.photoUri) {
        value = spot.photoUri?.let { path -> withContext(Dispatchers.IO) { ExifHelper.loadAndRotateBitmap(path)?.asImageBitmap() } }
    }
    val edibility = spot.displayEdibility

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ForestSurface,
        dragHandle = SpotDetailSheetSingletons.dragHandle
    ) {
        // verticalScroll comes before padding, so the padding belongs to the scrolled content and
        // scrolls with it. The sheet's long detail list can then scroll on small screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(spot.displayEmoji, fontSize = 34.sp)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the name column all the width left over, which keeps the close
                // button pinned at the end of the row.
                Column(Modifier.weight(1f)) {
                    Text(spot.name, color = TextPrimary, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                    Text(spot.displaySpeciesName, color = GoldenAmber, fontSize = 14.sp)
                    Text(spot.displayScientificName, color = TextSecondary, fontSize = 12.sp, fontStyle = FontStyle.Italic)
                }
                IconButton(onClick = onDismiss, content = SpotDetailSheetSingletons.closeIcon)
            }

            // Takes no space until the bitmap has arrived. If the load yields null, the sheet has
            // no photo slot at all.
            photo?.let {
                Image(
                    bitmap = it,
                    contentDescription = "Fundfoto",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp))
                )
            }

            Surface(shape = RoundedCornerShape(8.dp), color = Color(edibility.badgeColor)) {
                Text(
                    edibility.label,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The extra warning line appears only for edibility values flagged isWarning. The
            // badge above is shown for every value.
            if (edibility.isWarning) {
                Text("⚠️ Achtung: nicht bedenkenlos essbar!", color = AlertRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }

            DetailLine("📅", "${spot.dateFormatted} · ${spot.timeFormatted} Uhr")
            DetailLine("📍", spot.getCoordinateString())
            DetailLine("⛰️", spot.getAltitudeString())
            // coerceIn keeps the star count between 0 and 5. String.repeat throws on a negative
            // count, so a rating of -1 shows no stars instead of crashing. A rating of 7 shows
            // five stars.
            DetailLine("🧺", "${spot.quantityFound} Exemplare · ${"⭐".repeat(spot.ratingStars.coerceIn(0, 5))}")
            DetailLine("🌲", spot.habitat)
            // Notes appear only when they contain non-whitespace text. Habitat is always shown,
            // even when empty.
            if (spot.notes.isNotBlank()) DetailLine("📝", spot.notes)

            Surface(shape = RoundedCornerShape(12.dp), color = ForestSurfaceVariant, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Wetter zum Fundzeitpunkt", color = ForestGreenLight, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(spot.weather.totalRainPriorFormatted, color = TextPrimary, fontSize = 13.sp)
                    Text(spot.weather.rain7DaysFormatted, color = TextPrimary, fontSize = 13.sp)
                    Text(spot.weather.tempFormatted, color = TextPrimary, fontSize = 13.sp)
                    Text(spot.weather.moistureFormatted, color = TextPrimary, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("🌱 Wachstums-Rezept: ${spot.getDisplayGrowthRecipe()}", color = TextSecondary, fontSize = 12.sp)
                }
            }

            Spacer(Modifier.height(4.dp))
            Button(
                onClick = { onNavigate(spot) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = GoldenAmber, contentColor = Color.Black),
                content = SpotDetailSheetSingletons.navigateButtonContent
            )
            // Passes only the spot id. The sheet does not close itself here; it stays open until
            // onDismiss runs.
            OutlinedButton(
                onClick = { onDelete(spot.id) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = AlertRed),
                content = SpotDetailSheetSingletons.deleteButtonContent
            )
        }
    }
}

/**
 * One icon-and-text row of the detail list. The text uses the primary colour and wraps freely.
 */
@Composable
private fun DetailLine(icon: String, text: String) {
    Row {
        Text(icon, fontSize = 14.sp)
        Spacer(Modifier.width(8.dp))
        Text(text, color = TextPrimary, fontSize = 14.sp)
    }
}
