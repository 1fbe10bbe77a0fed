/*
 * Holds a navigation icon as one top-level composable lambda, so callers reuse the same slot
 * instance each time.
 */
package com.quaderia.pilztracker.ui.list

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val navigationIconSlot: @Composable () -> Unit = {
    Icon(Icons.Default.Navigation, contentDescription = "Navigieren")
}
