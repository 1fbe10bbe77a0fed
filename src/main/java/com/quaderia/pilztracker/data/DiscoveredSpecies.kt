/*
 * Immutable record for one species: its common and scientific names, MushroomCategory, Edibility,
 * an emoji and a color as a Long.
 */
package com.quaderia.pilztracker.data

import com.quaderia.pilztracker.model.Edibility
import com.quaderia.pilztracker.model.MushroomCategory

data class DiscoveredSpecies(
    val name: String,
    val scientificName: String,
    val category: MushroomCategory,
    val edibility: Edibility,
    val iconEmoji: String,
    val colorHex: Long
)
