/*
 * Draws a filter header that keeps no state of its own. It has a search field with two tool
 * buttons, a row of year, species and edibility chips that scrolls sideways, and a status line
 * with a match count and a reset button. Every value arrives as a parameter and every tap is
 * reported through a callback, so nothing on screen changes until the caller passes the new value
 * back in. Each chip group works as a single-select toggle: tapping the selected chip sends null,
 * and tapping any other chip sends that chip's value.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pilztracker.data.DiscoveredSpecies
import com.quaderia.pilztracker.model.Edibility
import com.quaderia.pilztracker.ui.theme.ForestGreenLight
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.ForestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary

/**
 * Years come in as Ints but the selection is a String. Chips match it through year.toString(), and
 * the literal "Alle" is also treated as no year.
 */
@Composable
fun FilterBar(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    selectedYear: String?,
    onYearSelected: (String?) -> Unit,
    availableYears: List<Int>,
    selectedSpecies: String?,
    onSpeciesSelected: (String?) -> Unit,
    availableSpecies: List<DiscoveredSpecies>,
    selectedEdibility: Edibility?,
    onEdibilitySelected: (Edibility?) -> Unit,
    matchCount: Int,
    isMapView: Boolean,
    onToggleView: () -> Unit,
    onOpenRadar: () -> Unit,
    modifier: Modifier = Modifier
) {
    // 1. Inline text search field and tool buttons
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 16.dp, bottomEnd = 16.dp),
        color = ForestSurface,
        tonalElevation = 4.dp,
        shadowElevation = 8.dp
    ) {
        // The search row, the chip row and the status row stack vertically inside the shared
        // padding.
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
            // Row holding inline search & tool toggles
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Custom inline search bar
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = ForestSurfaceVariant,
                    border = BorderStroke(
                        width = 1.dp,
                        color = if (searchQuery.isNotEmpty()) ForestGreenLight else Color.Transparent
                    )
                ) {
                    // The icon, the text area and the optional clear button share the 40dp search
                    // pill. The text area takes all width the other two leave free.
                    Row(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "Suchen",
                            modifier = Modifier.size(18.dp),
                            tint = ForestGreenLight
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The placeholder and the text field are drawn on top of each other in the
                        // same box. This puts the hint exactly where typed text begins, with no
                        // decoration box needed.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // The hint is only composed while the query is empty, so it vanishes
                            // with the first typed character and returns after clearing.
                            if (searchQuery.isEmpty()) {
                                Text(
                                    text = "Pilze, Notizen oder Orte suchen...",
                                    color = TextSecondary,
                                    fontSize = 13.sp,
                                    maxLines = 1
                                )
                            }
                            // Edits go straight to onSearchQueryChange. The field shows the new
                            // text only once the caller feeds it back as searchQuery, since this
                            // composable keeps no copy.
                            BasicTextField(
                                value = searchQuery,
                                onValueChange = onSearchQueryChange,
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(color = TextPrimary, fontSize = 13.sp),
                                singleLine = true,
                                cursorBrush = SolidColor(GoldenAmber)
                            )
                        }
                        // The clear button exists only while there is text. Sending "" also
                        // switches the pill border back to transparent, because the border colour
                        // checks the same condition.
                        if (searchQuery.isNotEmpty()) {
                            IconButton(
                                onClick = { onSearchQueryChange("") },
                                modifier = Modifier.size(24.dp)
                            ) {
                                // A text glyph serves as the clear mark here, not a vector icon.
                                Text("✕", color = TextPrimary, fontSize = 10.sp)
                            }
                        }
                    }
                }

                // Fixed 6dp gaps separate the search pill from each 40dp square button.
                Spacer(modifier = Modifier.width(6.dp))

                // Quick Radar view button
                FilledTonalIconButton(
                    onClick = onOpenRadar,
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = ForestSurfaceVariant,
                        contentColor = GoldenAmber
                    )
                ) {
                    // This button only forwards the tap to onOpenRadar and changes nothing in the
                    // filters.
                    Text("🔍", fontSize = 17.sp)
                }

                // This is the same 6dp gap, placed before the view toggle.
                Spacer(modifier = Modifier.width(6.dp))

                // Quick Map/List view toggle button
                FilledTonalIconButton(
                    onClick = onToggleView,
                    modifier = Modifier.size(40.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = IconButtonDefaults.filledTonalIconButtonColors(
                        containerColor = ForestSurfaceVariant,
                        contentColor = GoldenAmber
                    )
                ) {
                    // The glyph depends only on isMapView: the list glyph while in map view, the
                    // map glyph otherwise. Tapping calls onToggleView, and the caller must flip
                    // isMapView for the glyph to change.
                    Text(
                        text = if (isMapView) "📋" else "🗺️",
                        fontSize = 17.sp
                    )
                }
            }

            // This vertical gap separates the tool row from the scrolling chip row.
            Spacer(modifier = Modifier.height(8.dp))

            // 2. Horizontally scrolling filter row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // "Alle" Year Filter Chip
                val isAllYears = selectedYear == null || selectedYear == "Alle"
                // The all-years chip is selected when selectedYear is null or "Alle". Its tap
                // always sends null, so tapping it while selected keeps it selected instead of
                // toggling off.
                FilterChip(
                    selected = isAllYears,
                    onClick = { onYearSelected(null) },
                    label = { Text("Alle", fontSize = 12.sp) },
                    shape = RoundedCornerShape(8.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = ForestGreenLight,
                        selectedLabelColor = Color.Black
                    )
                )
                // Every chip is followed by its own 6dp spacer, including the last chip of each
                // group.
                Spacer(modifier = Modifier.width(6.dp))

                // Individual year chips
                availableYears.forEach { year ->
                    val yearStr = year.toString()
                    // Say selectedYear is "2023". Tapping the 2023 chip sends null, which lights
                    // the all-years chip, while tapping 2024 sends "2024". Only one year can be
                    // active at a time.
                    FilterChip(
                        selected = selectedYear == yearStr,
                        onClick = { onYearSelected(if (selectedYear == yearStr) null else yearStr) },
                        label = { Text(yearStr, fontSize = 12.sp) },
                        shape = RoundedCornerShape(8.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = GoldenAmber,
                            selectedLabelColor = Color.Black
                        )
                    )
                    // The spacer after the final year chip sits just before the species separator.
                    Spacer(modifier = Modifier.width(6.dp))
                }

                // Separator
                if (availableSpecies.isNotEmpty()) {
                    // The bullet and the whole species group appear only when availableSpecies has
                    // entries. The bullet before the edibility chips is always drawn.
                    Text(
                        text = "•",
                        color = Color.Gray,
                        modifier = Modifier.padding(horizontal = 4.dp)
                    )
                    // Species chips follow the order of availableSpecies as given.
                    availableSpecies.forEach { species ->
                        val isSpeciesSelected = selectedSpecies == species.name
                        // Selection compares by species.name, so any entries sharing a name are
                        // highlighted together and toggle together. The selected background comes
                        // from the species' own colorHex, with a white label.
                        FilterChip(
                            selected = isSpeciesSelected,
                            onClick = { onSpeciesSelected(if (selectedSpecies == species.name) null else species.name) },
                            label = { Text("${species.iconEmoji} ${species.name}", fontSize = 12.sp) },
                            shape = RoundedCornerShape(8.dp),
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = Color(species.colorHex),
                                selectedLabelColor = Color.White
                            )
                        )
                        // Species chips use the same 6dp spacing as the year chips.
                        Spacer(modifier = Modifier.width(6.dp))
                    }
                }

                // Separator
                Text(
                    text = "•",
                    color = Color.Gray,
                    modifier = Modifier.padding(horizontal = 4.dp)
                )

                // Edibility filters
                Edibility.entries.forEach { edible ->
                    FilterChip(
                        selected = selectedEdibility == edible,
                        onClick = {
                            onEdibilitySelected(if (selectedEdibility == edible) null else edible)
                        },
                        label = {
                            Text(edible.label.substringBefore("(").trim(), fontSize = 12.sp)
                        },
                        shape = RoundedCornerShape(8.dp),
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = Color(edible.badgeColor),
                            selectedLabelColor = Color.White
                        )
                    )
                    // Edibility chips come in Edibility.entries declaration order. Each label
                    // shows only the text before the first "(", trimmed: a label "X (Y)" appears
                    // as "X", and a label with no "(" appears whole. The selected background comes
                    // from the entry's badgeColor.
                    Spacer(modifier = Modifier.width(6.dp))
                }
            }

            // 3. Status count indicator & clear filters
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // matchCount is shown exactly as passed in. No counting or filtering happens in
                // this composable.
                Text(
                    text = "🌲 $matchCount Fundstellen aktiv",
                    color = ForestGreenLight,
                    fontSize = 11.sp
                )
                
                // The reset button shows only while a year, species, edibility or non-empty query
                // is set. With all four cleared it leaves the composition.
                if (selectedYear != null || selectedSpecies != null || selectedEdibility != null || searchQuery.isNotEmpty()) {
                    // Reset fires four separate callbacks, in the order year, species, edibility,
                    // query. The caller gets four individual updates rather than one combined one.
                    TextButton(
                        onClick = {
                            onYearSelected(null)
                            onSpeciesSelected(null)
                            onEdibilitySelected(null)
                            onSearchQueryChange("")
                        },
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        // The reset label is plain amber text, and the zero content padding keeps
                        // the button level with the count text.
                        Text("Filter zurücksetzen", color = GoldenAmber, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
