/*
 * Stores the help dialog's reusable composable pieces as lambda values in an object, so each is
 * created once and the same instance is passed on every recomposition. The RowScope and
 * ColumnScope receivers tie each lambda to a slot that provides that scope, such as Material3
 * button content for the RowScope ones. None of them takes parameters or holds state. Text, colors
 * and sizes are fixed, with colors taken from the app theme.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaderia.pilztracker.ui.theme.AlertRed
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary

/**
 * Fields are initialized once, when the object is first accessed, and callers only read them.
 */
object HelpDialogSingletons {

    // Close icon of the help dialog
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Schlie\u00dfen",
            tint = TextSecondary
        )
    }

    // Label of the confirm button
    internal val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Verstanden & Schlie\u00dfen", fontWeight = FontWeight.Bold)
    }

    // Content of the button that shows the introduction again
    internal val replayIntroButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text("Einf\u00fchrung & Willkommens-Tour erneut anzeigen", fontSize = 12.sp)
    }

    // Safety notice card content
    internal val safetyNoticeContent: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(14.dp)) {
            // Vertical centering lines the 24dp icon up with the shorter 14sp heading text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null contentDescription keeps screen readers from announcing the decorative
                // warning icon, since the heading text carries the meaning.
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = AlertRed
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "WICHTIGER SICHERHEITSHINWEIS",
                    color = AlertRed,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // The 8dp gap under the heading is wider than the 6dp gap before the bullets, so the
            // intro sentence sits closer to the list than to the heading.
            Spacer(Modifier.height(8.dp))
            // SemiBold text in TextPrimary sets the intro sentence apart from the smaller
            // TextSecondary bullet list below.
            Text(
                "PilzTracker Pro und die integrierte KI dienen ausschlie\u00dflich der Dokumentation, Orientierung und als Bestimmungshilfe.",
                color = TextPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(6.dp))
            // All bullets share one Text: the double line breaks leave a blank line between items,
            // and the 16sp line height spaces out wrapped lines of the 11sp text.
            Text(
                "\u2022 Verzehren Sie NIEMALS Pilze, die Sie nicht zu 100 % zweifelsfrei selbst bestimmt haben oder die von einem gepr\u00fcften Pilzsachverst\u00e4ndigen (z. B. DGfM) freigegeben wurden.\n\n\u2022 Eine Foto- oder KI-Erkennung kann niemals den Geruch, Geschmack, Sporenabdruck oder mikroskopische Merkmale ersetzen.\n\n\u2022 Viele essbare Pilze (z. B. Champignons, Steinpilze, Stockschw\u00e4mmchen) haben t\u00f6dlich giftige Doppelg\u00e4nger (z. B. Knollenbl\u00e4tterpilz, Gifth\u00e4ubling)!\n\n\u2022 Der Entwickler \u00fcbernimmt keinerlei Haftung f\u00fcr Vergiftungsunf\u00e4lle oder Fehlbestimmungen.",
                color = TextSecondary,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    }
}
