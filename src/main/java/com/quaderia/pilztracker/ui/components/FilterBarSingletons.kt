/*
 * Holds composable lambdas for filter bar icon, label and button slots, created once when the
 * object initializes and shared by every caller.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaderia.pilztracker.ui.theme.goldenAmber
import com.quaderia.pilztracker.ui.theme.textSecondary

// Shared composable lambdas used by the filter bar
internal object FilterBarSingletons {
    /**
     * Carries a content description so accessibility services can announce the icon.
     */
    val clearIcon: @Composable() (() -> Unit) = {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "L\u00f6schen",
            modifier = Modifier.size(16.dp),
            tint = textSecondary
        )
    }

    /**
     * Sized in sp as text, so it follows the user's font scale, unlike the fixed 16 dp clear icon.
     */
    val sproutRadarIcon: @Composable() (() -> Unit) = {
        Text(text = "🔮", fontSize = 17.sp)
    }

    val allYearsLabel: @Composable() (() -> Unit) = {
        Text(text = "Alle Jahre", fontSize = 12.sp)
    }

    /**
     * Has a RowScope receiver, matching slots like a Material 3 button's content parameter.
     */
    val resetButtonContent: @Composable() (RowScope.() -> Unit) = {
        Text(
            text = "Filter zurücksetzen ↺",
            color = goldenAmber,
            fontSize = 11.sp
        )
    }
}
