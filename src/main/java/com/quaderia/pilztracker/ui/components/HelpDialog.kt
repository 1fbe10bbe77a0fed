/*
 * Shows a help dialog that fills most of the screen, with four tabs: a quick start guide, GPS
 * tips, an FAQ and a warning notice. HelpDialog keeps the selected tab index in remembered state.
 * That index drives both the highlighting in the tab row and the `when` that picks which section
 * fills the scrollable body. Closing the dialog always goes through the caller's onDismiss: the
 * dialog's dismiss request, the close icon, the bottom button, and the onboarding button in the
 * first tab all call it. All section cards are drawn by the private HelpCard helper, except the
 * warning notice, which builds its own card with alert styling.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaderia.pilztracker.ui.theme.alertRed
import com.quaderia.pilztracker.ui.theme.cardBorder
import com.quaderia.pilztracker.ui.theme.forestSurface
import com.quaderia.pilztracker.ui.theme.forestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.goldenAmber
import com.quaderia.pilztracker.ui.theme.textPrimary
import com.quaderia.pilztracker.ui.theme.textSecondary

/**
 * Stateless towards the caller: whether the dialog is shown is decided outside, and this function
 * only reports dismissal through onDismiss and a tutorial request through onOpenOnboarding.
 */
@Composable
fun HelpDialog(
    onDismiss: () -> Unit,
    onOpenOnboarding: () -> Unit
) {
    // `remember` rather than `rememberSaveable`, so the tab index survives recompositions but
    // resets to 0 whenever the dialog leaves composition and is shown again. Valid values are 0 to
    // 3, matching the positions in tabs.
    var selectedTab by remember { mutableIntStateOf(0) }
    // The order here must match the branches of the `when` below. A fifth title without a matching
    // branch would show a tab with an empty body, because the `when` has no else branch.
    val tabs = listOf("📖 Anleitung", "💡 GPS-Tipps", "❓ FAQ", "⚠️ Wichtige Warnung")

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The 0.95 and 0.88 fractions are relative to the dialog window. Because padding comes
        // after the size modifiers, the 8 dp is taken out of that area rather than added to it.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.88f)
                .padding(8.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = forestSurface),
            border = BorderStroke(1.dp, cardBorder)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            ) {
                // ─── Header ───
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Icon and two-line title are grouped in their own Row. The outer SpaceBetween
                    // then sees only two children and pushes the close button to the right edge.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("❓", fontSize = 24.sp)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text("Hilfe & Anleitung", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text("Tipps, FAQ & mykologischer Leitfaden", color = textSecondary, fontSize = 11.sp)
                        }
                    }
                    // One of the dismiss paths; it calls onDismiss directly with nothing else.
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Schließen", tint = textSecondary)
                    }
                }

                Spacer(Modifier.height(10.dp))

                // ─── Tabs ───
                ScrollableTabRow(
                    selectedTabIndex = selectedTab,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)),
                    containerColor = forestSurfaceVariant,
                    contentColor = goldenAmber,
                    edgePadding = 8.dp
                ) {
                    // The index from forEachIndexed is the only link between a title and its
                    // content. Tapping a tab writes selectedTab, which recomposes both this row
                    // and the content `when`.
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab == index,
                            onClick = { selectedTab = index },
                            text = {
                                Text(
                                    title,
                                    fontSize = 12.sp,
                                    fontWeight = if (selectedTab == index) FontWeight.Bold else FontWeight.Normal,
                                    color = if (selectedTab == index) goldenAmber else textSecondary
                                )
                            }
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                // ─── Scrollbarer Inhalt ───
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    when (selectedTab) {
                        // The lambda closes the help dialog first and then asks for the onboarding
                        // tutorial. Both callbacks run in the same click, so the caller sees the
                        // dismissal before the tutorial request.
                        0 -> QuickStartGuideSection(onOpenOnboarding = {
                            onDismiss()
                            onOpenOnboarding()
                        })
                        1 -> GpsTipsSection()
                        2 -> FaqSection()
                        3 -> MycologicalDisclaimerSection()
                    }
                }

                Spacer(Modifier.height(8.dp))

                // A final dismiss path that behaves exactly like the close icon. It exists only as
                // a larger, full-width target at the bottom.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = forestSurfaceVariant, contentColor = goldenAmber)
                ) {
                    Text("Verstanden & Schließen")
                }
            }
        }
    }
}

/**
 * Four numbered HelpCards followed by a button. The button's callback is the combined
 * dismiss-then-onboarding lambda passed in by HelpDialog, not the caller's raw onOpenOnboarding.
 */
@Composable
private fun QuickStartGuideSection(onOpenOnboarding: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HelpCard(
            icon = "🌲",
            title = "1. Draußen im Wald: Einfach Knipsen",
            text = "Du musst im Wald keine App öffnen! Nimm einfach deine normale Kamera-App und fotografiere den Pilz. Achte darauf, dass 'Standort-Tags' in deiner Kamera aktiviert sind, damit GPS und Uhrzeit direkt im Foto gespeichert werden."
        )
        HelpCard(
            icon = "🛋️",
            title = "2. Zu Hause: Bequemer Couch-Import",
            text = "Nach der Waldtour wählst du in der App entweder den Einzel-Import (+) oder den Massenimport (📸 Mehrere Fotos). Die App liest GPS, Datum und Uhrzeit vollautomatisch aus, erkennt die Pilzart per KI und ruft die Regenmenge der vorangegangenen Tage ab."
        )
        HelpCard(
            icon = "🔮",
            title = "3. Sprout-Radar & Wetter-Alarm",
            text = "Pilze wachsen nach Regen! Das Sprout-Radar vergleicht deine Funde mit dem aktuellen Wetter und errechnet für jeden Spot einen Wachstums-Score (0–100%). Bei günstigen Bedingungen warnt dich die App per Push-Nachricht."
        )
        HelpCard(
            icon = "🧭",
            title = "4. Off-Trail 3D-Kompassnavigation",
            text = "Google Maps versagt im dichten Wald abseits von Straßen. Tippe auf einen Fundort auf der Karte und wähle '🧭 Spot peilen'. Der 3D-Off-Trail-Kompass führt dich zentimetergenau mit Richtungspfeil und Distanzzähler direkt zum Pilznest zurück!"
        )

        // The 4 dp top padding adds to the column's 10 dp spacing, so the button sits 14 dp below
        // the last card.
        OutlinedButton(
            onClick = onOpenOnboarding,
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = goldenAmber),
            border = BorderStroke(1.dp, goldenAmber)
        ) {
            Text("Willkommens-Tutorial erneut anzeigen")
        }
    }
}

/**
 * Three static HelpCards with no state or callbacks. The 10 dp spacedBy matches the other sections
 * so that tab switches keep the same rhythm.
 */
@Composable
private fun GpsTipsSection() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HelpCard(
            icon = "📱",
            title = "Standort-Tags in der Kamera aktivieren",
            text = "Öffne deine Kamera-App ➔ Einstellungen (Zahnrad) ➔ Aktiviere die Option 'Standort-Tags' (Geotagging). Nur wenn diese aktiv ist, bettet deine Handykamera die exakten GPS-Koordinaten in die JPEG-Bilddatei ein."
        )
        HelpCard(
            icon = "🛰️",
            title = "Tipp für dichten Fichten- oder Buchenwald",
            text = "Unter nassem, dichtem Blätterdach kann das GPS-Signal etwas länger brauchen. Warte vor dem Auslösen 2–3 Sekunden, bis die Kamera den Satelliten-Fix stabil hat. Das garantiert eine Genauigkeit von wenigen Metern!"
        )
        HelpCard(
            icon = "💬",
            title = "Achtung bei WhatsApp & Messenger",
            text = "Wenn dir jemand ein Pilzfoto per WhatsApp, Signal oder E-Mail schickt, löschen die Messenger die GPS-Daten zum Datenschutz. Nutze für Funde immer die Originalfotos direkt aus deiner Kamera oder passe die Koordinaten im Fund-Dialog manuell an."
        )
    }
}

/**
 * Three static question-and-answer cards. Each question is the card title and each answer the body
 * text.
 */
@Composable
private fun FaqSection() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HelpCard(
            icon = "🗺️",
            title = "Funktioniert die App im Funkloch?",
            text = "Ja! Alle deine Fundstellen, Fotos und die Kompass-Sensor-Navigation funktionieren komplett offline ohne Internetverbindung. Die OpenStreetMap-Kacheln werden automatisch auf deinem Smartphone zwischengespeichert."
        )
        HelpCard(
            icon = "🔒",
            title = "Sind meine geheimen Pilzplätze sicher?",
            text = "100% sicher! PilzTracker Pro lädt deine geheimen GPS-Hotspots niemals auf fremde Server oder in eine öffentliche Cloud. Alles bleibt verschlüsselt auf deinem Smartphone. Mit der Google Drive Backup-Funktion hast du die volle Kontrolle über deine Daten."
        )
        HelpCard(
            icon = "🤖",
            title = "Welche KI-Modelle werden genutzt?",
            text = "Standardmäßig läuft eine lokale, blitzschnelle Mykologie-Erkennung auf deinem Handy. Im 3-Punkte-Menü unter '🤖 KI-Vision & API-Key' kannst du zusätzlich kostenlos Google Gemini Vision einbinden, um selbst seltene Arten weltweit hochpräzise bestimmen zu lassen."
        )
    }
}

/**
 * Builds its card inline instead of using HelpCard because it needs a different fill, a thicker
 * border and a two-part header with its own text color.
 */
@Composable
private fun MycologicalDisclaimerSection() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFB71C1C).copy(alpha = 0.25f)),
            border = BorderStroke(1.5.dp, alertRed)
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("⚠️", fontSize = 26.sp)
                    Spacer(Modifier.width(8.dp))
                    // FontWeight.Black is the heaviest standard weight, one step above the Bold
                    // used in HelpCard titles.
                    Text("UNBEDINGT LESEN!", color = Color(0xFFFFCDD2), fontSize = 14.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.height(8.dp))
                // The three paragraphs are joined with "\n\n", which gives a blank line between
                // them inside a single Text. That keeps one line height of 16 sp across the whole
                // notice.
                Text(
                    text = "PilzTracker Pro dient ausschließlich zur digitalen Kartierung, Speicherung und Visualisierung von Fundorten!\n\n" +
                           "Die integrierte Künstliche Intelligenz ist eine Schätzhilfe und kann niemals den zerstörungsfreien Sporenabwurf, die Anatomie der Lamellen, das Geruchsspiel oder ein professionelles mikroskopisches Gutachten ersetzen.\n\n" +
                           "REGEL NR. 1: IM ZWEIFELSFALL NIE MONTEN! Iss deine Pilze niemals roh (viele sind hitzelabil) und schneide die gefundenen Exemplare strikt am Stiel ab, anstatt am Boden zu graben (dadurch bleibt das Myzel erhalten).",
                    color = Color(0xFFFFCDD2),
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
        }
    }
}

/**
 * Shared layout for every tip and FAQ card: an icon and title row above body text. A style change
 * here affects all three card sections but not the warning notice.
 */
@Composable
private fun HelpCard(icon: String, title: String, text: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = forestSurfaceVariant),
        border = BorderStroke(1.dp, cardBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is plain text, so any emoji or short string works. Its 20 sp size sets
                // the height of the title row.
                Text(icon, fontSize = 20.sp)
                Spacer(Modifier.width(8.dp))
                Text(title, color = goldenAmber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(6.dp))
            // A 16 sp line height on 11 sp text adds spacing between wrapped lines. It matches the
            // warning notice so body text reads the same in all four tabs.
            Text(text = text, color = textSecondary, fontSize = 11.sp, lineHeight = 16.sp)
        }
    }
}
