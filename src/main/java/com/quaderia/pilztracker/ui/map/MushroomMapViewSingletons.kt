/*
 * Keeps the map control icons as top-level composable lambdas, each drawing one Material icon with
 * a German accessibility label, so callers reuse these single instances as slot content.
 */
package com.quaderia.pilztracker.ui.map

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Icons for the MushroomMapView map controls. */
internal val centerIconSlot: @Composable () -> Unit = {
    Icon(
        Icons.Default.MyLocation,
        contentDescription = "Zentrieren"
    )
}

/**
 * The label is what screen readers announce for the map-layer switch.
 */
internal val layersIconSlot: @Composable () -> Unit = {
    Icon(
        Icons.Default.Layers,
        contentDescription = "Kartenebene wechseln"
    )
}

/**
 * The plus icon serves as the zoom-in control.
 */
internal val zoomInIconSlot: @Composable () -> Unit = {
    Icon(
        Icons.Default.Add,
        contentDescription = "Vergrößern"
    )
}

/**
 * The minus icon pairs with zoomInIconSlot for zooming out.
 */
internal val zoomOutIconSlot: @Composable () -> Unit = {
    Icon(
        Icons.Default.Remove,
        contentDescription = "Verkleinern"
    )
}
