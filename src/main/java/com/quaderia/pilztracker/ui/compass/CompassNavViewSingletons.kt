/*
 * Defines fixed composable lambdas for the compass screen: a back-arrow icon with a German content
 * description and two small row texts, one amber for distance and one white for reaching the goal.
 */
package com.quaderia.pilztracker.ui.compass

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.quaderia.pilztracker.ui.theme.goldenAmber

val backIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, "Zurück zur Karte")
}

/**
 * The shown distance is constant text and does not follow any position.
 */
val distanceLabel: @Composable RowScope.() -> Unit = {
    Text("🏃 -25 m", color = goldenAmber, fontSize = 12.sp)
}

val goalReachedLabel: @Composable RowScope.() -> Unit = {
    Text("🎯 Ziel!", color = Color.White, fontSize = 12.sp)
}
