/*
 * Shows a dismissable dialog with the app name, the installed version and a safety note on eating
 * mushrooms. Tapping outside the dialog and pressing the close button both call the same
 * onDismiss.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaderia.pilztracker.ui.theme.AlertRed
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary

/** App name, version and the safety note. */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Asks the package manager for this app's own package on each composition of the dialog. When
    // the versionName is null the dialog shows "?".
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "?"
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = ForestSurface,
        title = { Text("🍄 PilzTracker Pro", color = TextPrimary, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Version $version", color = GoldenAmber, fontSize = 13.sp)
                Text("Dein Fundbuch für Pilzplätze: Karte, Kompass, KI-Bestimmung und Sprout-Radar – offline auf deinem Gerät.", color = TextSecondary, fontSize = 13.sp)
                // The safety note is set in AlertRed and a smaller size so it stands apart from
                // the description above it.
                Text(
                    "⚠️ Sicherheitshinweis: Die Bestimmung durch die App ersetzt keine Pilzberatung. Iss nur Pilze, die du selbst zweifelsfrei bestimmt hast – im Zweifel zur Pilzsachverständigen.",
                    color = AlertRed,
                    fontSize = 12.sp
                )
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Schließen", color = GoldenAmber) } }
    )
}
