/*
 * Holds the onboarding start button's label as one stored composable lambda that never changes,
 * and its RowScope receiver fits it to a button's content slot.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object OnboardingDialogSingletons {

    // Label of the start button
    internal val startButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Los geht's! \ud83c\udf32", fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
