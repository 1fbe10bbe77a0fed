/*
 * Shows a full-width onboarding dialog with a mushroom header, three fixed step cards built by
 * OnboardingStepRow, an opt-out checkbox and a confirm button. The checkbox value lives only in
 * this composition. It is written to the shared preferences file "pilz_prefs" under
 * "onboarding_shown" only when the button is pressed while the box is checked. The button and a
 * back press or outside tap all end in onDismiss. Only the button path can store the flag, so
 * dismissing any other way leaves the dialog free to appear again. This code only writes the flag;
 * it never reads it.
 */
package com.quaderia.pilztracker.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaderia.pilztracker.ui.theme.forestSurface
import com.quaderia.pilztracker.ui.theme.forestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.goldenAmber
import com.quaderia.pilztracker.ui.theme.textPrimary
import com.quaderia.pilztracker.ui.theme.textSecondary

/**
 * Onboarding Dialog Komponente.
 * Führt Nutzer in die Standard-Kamera, KI-Importe und GPS-Kompass-Navigation ein.
 */
@Composable
fun OnboardingDialog(onDismiss: () -> Unit) {
    // The context is captured during composition because the button's onClick lambda runs later,
    // outside composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // A plain remember (not rememberSaveable) resets the choice to false if the activity is
    // recreated, for example on rotation, before the button is pressed.
    var dontShowAgain by remember { mutableStateOf(false) }

    // Turning off usePlatformDefaultWidth lets the Card's own width modifier decide the size.
    // Otherwise the platform's default dialog width limit would apply.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The padding comes after fillMaxWidth(0.92f), so it is taken out of the 92 percent share.
        // On a 400dp window the card gets 368dp, and its visible border and background span about
        // 336dp.
        Card(
            modifier = Modifier.fillMaxWidth(0.92f).padding(16.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = forestSurface),
            border = BorderStroke(1.5.dp, goldenAmber)
        ) {
            // The padding is applied before verticalScroll, so the 20dp inset stays fixed while
            // the content scrolls. Scrolling keeps the checkbox and button reachable on short
            // screens or with large font scaling.
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Icon-Kopf
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(forestSurfaceVariant, CircleShape)
                        .border(2.dp, goldenAmber, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "🍄", fontSize = 38.sp)
                }

                Spacer(modifier = Modifier.height(14.dp))

                Text(
                    text = "Willkommen bei PilzTracker Pro!",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = textPrimary,
                    textAlign = TextAlign.Center
                )

                Text(
                    text = "Dein smarter Begleiter für erfolgreiche Pilzausflüge",
                    fontSize = 12.sp,
                    color = goldenAmber,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(18.dp))

                // Wie es funktioniert - Schritt 1: Im Wald
                OnboardingStepRow(
                    icon = "🌲",
                    title = "1. Im Wald: Einfach Knipsen",
                    description = "Kein Gefummel im Funkloch! Fotografiere deine Funde mit der Standardkamera deines Handys (mit aktivem GPS)."
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Schritt 2: Zuhause
                OnboardingStepRow(
                    icon = "🛋️",
                    title = "2. Couch-Import & KI-Erkennung",
                    description = "Lies deine Fotos einzeln oder per Massenimport ein. Die App extrahiert GPS, erkennt die Art und prüft Regenmengen."
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Schritt 3: Folgejahr
                OnboardingStepRow(
                    icon = "🧭",
                    title = "3. Hotspots mit 3D-Kompass peilen",
                    description = "Finde deine besten Stellen im Folgejahr metergenau mit dem hardware-gestützten Off-Trail Richtungspfeil wieder."
                )

                Spacer(modifier = Modifier.height(18.dp))

                // Checkbox
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // The checkbox only updates the local state. Nothing is saved until the button
                    // below is pressed.
                    Checkbox(
                        checked = dontShowAgain,
                        onCheckedChange = { dontShowAgain = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = goldenAmber,
                            uncheckedColor = textSecondary,
                            checkmarkColor = Color.Black
                        )
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Nicht mehr beim App-Start anzeigen",
                        fontSize = 12.sp,
                        color = textSecondary
                    )
                }

                Spacer(modifier = Modifier.height(14.dp))

                // The flag is written only when the box is checked. Unchecking never clears a flag
                // stored earlier. onDismiss runs in both cases, so closing the dialog does not
                // depend on the preference write.
                Button(
                    onClick = {
                        if (dontShowAgain) {
                            // Any check that decides whether to show onboarding has to use this
                            // same file name and key. Otherwise the opt-out has no effect.
                            val prefs = context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE)
                            // apply() queues the write asynchronously instead of blocking the
                            // click handler. This is why onDismiss can run right after it.
                            prefs.edit().putBoolean("onboarding_shown", true).apply()
                        }
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = goldenAmber, contentColor = Color.Black)
                ) {
                    Text("Los geht's")
                }
            }
        }
    }
}

/**
 * Renders one step as a rounded, tinted row. The emoji icon sits on the left, and the bold amber
 * title sits above the smaller description.
 */
@Composable
private fun OnboardingStepRow(icon: String, title: String, description: String) {
    Row(
        modifier = Modifier.fillMaxWidth().background(forestSurfaceVariant, RoundedCornerShape(12.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(text = icon, fontSize = 24.sp)
        Spacer(modifier = Modifier.width(12.dp))
        // Inside the Row, this Column is measured with the width left after the icon and the 12dp
        // spacer. Long descriptions therefore wrap instead of overflowing.
        Column {
            Text(
                text = title,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = goldenAmber
            )
            Spacer(modifier = Modifier.height(2.dp))
            // The explicit 15sp line height keeps the wrapped lines of the 11sp description close
            // together.
            Text(
                text = description,
                fontSize = 11.sp,
                color = textSecondary,
                lineHeight = 15.sp
            )
        }
    }
}
