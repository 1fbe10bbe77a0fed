/*
 * Renders the given spots as a scrolling column of cards, or a centred hint when the list is
 * empty. Each card shows emoji, name, species, date and edibility. When a user location is known,
 * it also shows the rough distance to the spot. Tapping the card body reports the spot through
 * onSpotSelect, while the trailing icon button reports it through onNavigateSpot. The composable
 * keeps no state of its own, so the list and the location come wholly from the caller.
 */
package com.quaderia.pilztracker.ui.list

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.ui.theme.AlertRed
import com.quaderia.pilztracker.ui.theme.CardBorder
import com.quaderia.pilztracker.ui.theme.ForestGreenLight
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary
import java.util.Locale

/**
 * The list behind the filter bar's view toggle: one card per spot. Tapping a card selects the
 * spot, its navigation icon starts the compass.
 */
@Composable
fun MushroomListView(
    spots: List<MushroomSpot>,
    userLocation: Pair<Double, Double>?,
    onSpotSelect: (MushroomSpot) -> Unit,
    onNavigateSpot: (MushroomSpot) -> Unit
) {
    // An empty list returns early with the hint instead of drawing an empty LazyColumn, so callers
    // need not check for zero spots themselves.
    if (spots.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text("Keine Fundstellen für diese Auswahl.", color = TextSecondary, fontSize = 14.sp)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are keyed by spot id so a card keeps its place and state when the list is filtered
        // or reordered; ids must be unique, because LazyColumn rejects duplicate keys.
        items(spots, key = { it.id }) { spot ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { onSpotSelect(spot) },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = ForestSurface),
                border = BorderStroke(1.dp, CardBorder)
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(spot.displayEmoji, fontSize = 28.sp)
                    Spacer(Modifier.width(12.dp))
                    // Weight 1 gives the text column all the width left after the emoji and the
                    // icon button, so long names and species are ellipsized rather than pushing
                    // the button off the card.
                    Column(Modifier.weight(1f)) {
                        Text(spot.name, color = TextPrimary, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(spot.displaySpeciesName, color = TextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("📅 ${spot.dateFormatted}", color = TextSecondary, fontSize = 11.sp)
                        val edibility = spot.displayEdibility
                        // Warning edibilities are drawn in red, every other one in light green.
                        Text(edibility.label, color = if (edibility.isWarning) AlertRed else ForestGreenLight, fontSize = 11.sp)
                        // Without a user location no distance line is drawn; the pair is
                        // destructured as latitude first, then longitude.
                        userLocation?.let { (lat, lon) ->
                            val meters = MushroomRepository.calculateRoughDistanceMeters(lat, lon, spot.latitude, spot.longitude)
                            // formatDistance truncates below one kilometre and rounds to one
                            // decimal with a German comma above it, so 850.7 gives "850 m", 999.9
                            // gives "999 m" and 1234.0 gives "1,2 km".
                            Text("📏 ${formatDistance(meters)} entfernt", color = GoldenAmber, fontSize = 11.sp)
                        }
                    }
                    // The icon button consumes its own click, so starting navigation does not also
                    // fire the card's onSpotSelect.
                    IconButton(
                        onClick = { onNavigateSpot(spot) },
                        colors = IconButtonDefaults.iconButtonColors(contentColor = GoldenAmber, containerColor = Color.Transparent),
                        content = navigationIconSlot
                    )
                }
            }
        }
    }
}

/** Metres below one kilometre, else kilometres with one decimal. */
internal fun formatDistance(meters: Double): String =
    if (meters < 1000) "${meters.toInt()} m" else String.format(Locale.GERMAN, "%.1f km", meters / 1000.0)
