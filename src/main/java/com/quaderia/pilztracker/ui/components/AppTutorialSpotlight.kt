/*
 * Shows a paged tutorial dialog over the fixed TUTORIAL_STEPS list and can record that the user no
 * longer wants it shown automatically. AppTutorialSpotlight keeps two pieces of Compose state: a
 * step index and a checkbox flag. The index selects the entry that the animated body renders, and
 * the back and forward buttons move it within the list. Ticking the checkbox changes only local
 * state. The boolean "tutorial_shown" is written to the "pilz_prefs" SharedPreferences when the
 * dialog is closed through any of its three exits (back press or outside tap, the close icon, the
 * final button), and onDismiss is called after that write.
 */
package com.quaderia.pilztracker.ui.components

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import com.quaderia.pilztracker.ui.theme.ForestBorder
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.ForestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextMuted
import com.quaderia.pilztracker.ui.theme.TextPrimary

/**
 * List position sets the page order. The list size drives both the "von N" count in the header and
 * the number of progress dots. The list must not be empty, because the dialog reads element 0 on
 * its first composition. The header prints each entry's stepNumber rather than its index, so the
 * numbers carried here must run 1, 2, 3 and onward in list order to agree with the dots.
 */
val TUTORIAL_STEPS = listOf(
    TutorialStep(
        1,
        "📥",
        "Massenimport",
        "Top-Leiste oben rechts",
        "Symbol: 📥 Fotogalerie-Stapel",
        "Fotos nach der Tour auf der Couch einlesen",
        "Du musst im Wald nicht bei jedem Pilz am Handy tippen! Schieße einfach normale Fotos mit deiner Kamera-App. Zuhause wählst du über den Massenimport alle Bilder auf einmal aus.",
        "💡 GPS-Koordinaten, Uhrzeit und Pilzart werden automatisch parallel aus den EXIF-Daten extrahiert."
    ),
    TutorialStep(
        2,
        "➕",
        "Neuer Fund / Kamera-Scan",
        "Schwebender Knopf unten rechts",
        "Symbol: Goldener ➕ Kreis",
        "Einzelne Funde manuell anlegen oder scannen",
        "Möchtest du einen Spot direkt vor Ort anlegen, ein Foto sofort auswerten oder Koordinaten manuell korrigieren? Tippe auf das große Pluszeichen.",
        "💡 Die KI erkennt neben der Art auch das Biotop (Moos, Nadelwald, Laub, Wiese) automatisch."
    ),
    TutorialStep(
        3,
        "🔍",
        "Intelligente Filterleiste",
        "Leiste oben unter dem Titel",
        "Suchfeld & dynamische Art-Chips",
        "Finde deine Hotspots blitzschnell",
        "Filtere nach Fundjahr (z. B. nur 2024), Essbarkeit oder tippe auf dynamische Art-Chips (👑 Steinpilz, 🟡 Pfifferling), um nur diese Funde auf der Karte einzublenden.",
        "💡 Die Filterleiste lernt mit: Es werden automatisch Chips für alle Arten angezeigt, die du tatsächlich gefunden hast!"
    ),
    TutorialStep(
        4,
        "🔮",
        "Sprout-Radar (Pilz-Wetter)",
        "Im Menü ⋮ oben rechts",
        "Menüpunkt: 🔮 Sprout-Radar öffnen",
        "Wann lohnt sich die Tour in den Wald?",
        "Der biophysikalische Pilz-Wetter-Alarm analysiert Regenmengen der letzten 7 Tage und Bodentemperaturen an deinen echten Hotspots und berechnet die Fruchtungswahrscheinlichkeit.",
        "💡 Bei >75% Score schickt dir die App tagsüber einen Push-Alarm, damit du den optimalen Sammeltag nicht verpasst!"
    ),
    TutorialStep(
        5,
        "🧭",
        "3D-Off-Trail Peilkompass",
        "Im Fund-Detailblatt 'Spot peilen'",
        "Button: 🧭 Spot peilen",
        "Ohne Handynetz zielsicher zum Myzel zurück",
        "Google Maps versagt im Dickicht abseits der Wege. Unser 3D-Peilkompass nutzt Magnetometer und Satelliten-GPS, um dich mit einem Richtungspfeil metergenau durchs tiefste Unterholz zu führen.",
        "💡 Funktioniert zu 100 % offline im Funkloch ohne Mobilfunkverbindung!"
    )
)

/**
 * Tutorial-Dialog, der die wichtigsten App-Funktionen Schritt für Schritt vorstellt.
 * Integriert die Checkbox "Nicht mehr automatisch anzeigen" für Dauer-Persistenz in SharedPreferences.
 */
@Composable
fun AppTutorialSpotlight(
    onDismiss: () -> Unit
) {
    // The context is captured during composition because the click and dismiss lambdas run outside
    // composition, where LocalContext cannot be read. Those lambdas need it to open the
    // preferences file.
    val context = LocalContext.current
    // This is the zero-based position in TUTORIAL_STEPS. It starts at the first page whenever the
    // dialog enters composition. remember keeps it across recompositions only, so a new dialog or
    // a recreated activity begins again at page one.
    var stepIndex by remember { mutableIntStateOf(0) }
    // The flag is false by default. Closing without ticking writes nothing, so any value stored
    // earlier under "tutorial_shown" stays as it was.
    var dontShowAgain by remember { mutableStateOf(false) }
    // The index is looked up again on every recomposition. The navigation buttons only appear when
    // a move stays inside the list, so stepIndex stays between 0 and size minus 1.
    val currentStep = TUTORIAL_STEPS[stepIndex]

    // onDismissRequest fires on a back press or a tap outside the card, which the default dialog
    // properties allow. It performs the same conditional write as the close icon and the final
    // button, so every way out persists the choice alike.
    Dialog(
        onDismissRequest = {
            if (dontShowAgain) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background. Because onDismiss runs after this call, a caller that reads the same
                // preferences right away already sees true. Only true is ever written, and nothing
                // in this dialog stores false.
                context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("tutorial_shown", true).apply()
            }
            onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Because usePlatformDefaultWidth is off, fillMaxWidth(0.94f) measures against the whole
        // window. On a 400 dp window that gives 376 dp. The padding follows in the chain, so it is
        // taken out of those 376 dp and the drawn card is about 344 dp wide.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .padding(16.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = ForestSurface),
            border = BorderStroke(1.5.dp, GoldenAmber)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header: Schritt Nummer & Schließen
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The amber badge on the left and the close icon on the right are pushed apart
                    // by SpaceBetween.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = GoldenAmber
                    ) {
                        // The text combines the entry's own number with the list size. At
                        // stepIndex 2 with five entries it reads "Schritt 3 von 5", provided the
                        // third entry carries 3.
                        Text(
                            text = "Schritt ${currentStep.stepNumber} von ${TUTORIAL_STEPS.size}",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                            color = Color.Black,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // This exit must use the same file name "pilz_prefs" and key "tutorial_shown"
                    // as the other two. Otherwise one close path would store the choice somewhere
                    // else.
                    IconButton(onClick = {
                        if (dontShowAgain) {
                            context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE)
                                .edit().putBoolean("tutorial_shown", true).apply()
                        }
                        onDismiss()
                    }) {
                        // The content description gives screen readers a label, since the icon has
                        // no visible text.
                        Icon(Icons.Default.Close, contentDescription = "Schließen", tint = TextMuted)
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Inhalt des aktuellen Schritts
                AnimatedContent(
                    targetState = currentStep,
                    transitionSpec = {
                        fadeIn() togetherWith fadeOut()
                    },
                    label = "tutorial_step"
                ) { step ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Riesige Emoji-Icon-Plakette
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .background(ForestSurfaceVariant, CircleShape)
                                .border(1.dp, GoldenAmber, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // The content lambda reads step, the state it was called with, rather
                            // than currentStep. During the fade the outgoing page therefore keeps
                            // showing its old icon and texts while the new page fades in over it.
                            Text(text = step.icon, fontSize = 26.sp)
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        Text(
                            text = step.title,
                            color = GoldenAmber,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Black,
                            textAlign = TextAlign.Center
                        )

                        Spacer(modifier = Modifier.height(4.dp))

                        Text(
                            text = step.headline,
                            color = TextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )

                        Spacer(modifier = Modifier.height(10.dp))

                        // Spotlight Markierung
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(10.dp),
                            color = ForestSurfaceVariant,
                            border = BorderStroke(1.dp, ForestBorder)
                        ) {
                            Column(
                                modifier = Modifier.padding(12.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The fixed uppercase prefix marks this box as the hint for where
                                // the feature sits on screen. Only the part after the colon
                                // changes per step.
                                Text(
                                    text = "📍 POSITION IN APP: ${step.locationDescription}",
                                    color = GoldenAmber,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.ExtraBold
                                )
                                Spacer(modifier = Modifier.height(2.dp))
                                // targetBadge is centred under the location line and describes the
                                // control to look for.
                                Text(
                                    text = step.targetBadge,
                                    color = TextPrimary,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(10.dp))

                        Text(
                            text = step.explanation,
                            color = TextPrimary,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )

                        Spacer(modifier = Modifier.height(10.dp))

                        // The tips run longer than the other texts and wrap over several lines.
                        // The explicit line height keeps those wrapped lines evenly spaced at the
                        // small font size.
                        Text(
                            text = step.tip,
                            color = TextMuted,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 17.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Fortschrittspunkte
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One dot is drawn per list entry, so adding or removing a step changes the
                    // dot count with no other edit. The dot whose index equals stepIndex is 10 dp
                    // and amber, and the rest are 6 dp. At stepIndex 0 of five this draws one
                    // large dot followed by four small ones.
                    for (index in TUTORIAL_STEPS.indices) {
                        val isActive = index == stepIndex
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .size(if (isActive) 10.dp else 6.dp)
                                .background(
                                    color = if (isActive) GoldenAmber else ForestSurfaceVariant,
                                    shape = CircleShape
                                )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(14.dp))

                // Blätternavigation
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The back button exists only when there is a previous page, so the decrement
                    // cannot take the index below 0.
                    if (stepIndex > 0) {
                        OutlinedButton(
                            onClick = { stepIndex-- },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = TextPrimary),
                            border = BorderStroke(1.dp, ForestBorder)
                        ) {
                            Icon(Icons.Default.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Zurück", fontWeight = FontWeight.Bold)
                        }
                    } else {
                        // With SpaceBetween, a single child is placed at the start of the row.
                        // This spacer fills the first slot on page one so the forward button still
                        // sits at the right edge.
                        Spacer(modifier = Modifier.width(8.dp))
                    }

                    // The condition holds on every page except the last. With five entries,
                    // indices 0 to 3 show "Weiter" and index 4 shows "Verstanden" in the same
                    // slot. The increment therefore cannot pass the last index.
                    if (stepIndex < TUTORIAL_STEPS.size - 1) {
                        Button(
                            onClick = { stepIndex++ },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = GoldenAmber,
                                contentColor = Color.Black
                            )
                        ) {
                            Text("Weiter", fontWeight = FontWeight.Black)
                            Spacer(modifier = Modifier.width(4.dp))
                            Icon(Icons.Default.ArrowForward, contentDescription = null, modifier = Modifier.size(18.dp))
                        }
                    } else {
                        // The last page's button closes the dialog instead of advancing. It writes
                        // to the preferences under the same condition and in the same order as the
                        // other two exits.
                        Button(
                            onClick = {
                                if (dontShowAgain) {
                                    context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE)
                                        .edit().putBoolean("tutorial_shown", true).apply()
                                }
                                onDismiss()
                            },
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = GoldenAmber,
                                contentColor = Color.Black
                            )
                        ) {
                            Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Verstanden", fontWeight = FontWeight.Black)
                        }
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Permanente Ausblend-Checkbox
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Toggling the box only flips dontShowAgain. The state at the moment of
                    // closing is what counts: tick then close stores true, while tick, untick,
                    // then close stores nothing.
                    Checkbox(
                        checked = dontShowAgain,
                        onCheckedChange = { dontShowAgain = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = GoldenAmber,
                            checkmarkColor = Color.Black
                        )
                    )
                    // The label sits in a plain Row with no click handler. Only the checkbox
                    // itself changes the flag, and tapping the text has no effect.
                    Text(
                        text = "Nicht mehr automatisch beim Start anzeigen",
                        color = TextMuted,
                        fontSize = 11.sp
                    )
                }
            }
        }
    }
}
