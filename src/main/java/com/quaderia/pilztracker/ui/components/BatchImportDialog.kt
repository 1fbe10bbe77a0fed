/*
 * Shows a full-screen import dialog for several photos at once and moves between three views:
 * photo selection, analysis progress and a review list before saving. Four remembered state
 * holders are shared between this composable and the suspend helpers `processBatchImport` and
 * `saveBatchImport`. Those helpers receive the holders themselves rather than their values, so
 * their updates recompose the dialog. The picker result starts analysis in the composition's
 * coroutine scope. The save button passes only the items that are still selected, along with the
 * caller's callbacks.
 */
package com.quaderia.pilztracker.ui.components

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaderia.pilztracker.ui.theme.cardBorder
import com.quaderia.pilztracker.ui.theme.forestSurface
import com.quaderia.pilztracker.ui.theme.forestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.goldenAmber
import com.quaderia.pilztracker.ui.theme.textPrimary
import com.quaderia.pilztracker.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * `userLocation` is nullable and is passed unchanged to the analysis. `onDismiss` is shared by the
 * close icon, back press, outside taps and the save helper. `onImportComplete` is only forwarded
 * to the save helper and is never called here directly.
 */
@Composable
fun BatchImportDialog(
    userLocation: Pair<Double, Double>?,
    onDismiss: () -> Unit,
    onImportComplete: (Int) -> Unit
) {
    // The context is read once per composition and used for the empty-selection toast and by both
    // helpers.
    val context = LocalContext.current
    // Coroutines started from this scope are cancelled when the dialog leaves composition, so the
    // analysis and save jobs cannot outlive it.
    val scope = rememberCoroutineScope()

    // `isLoading` decides which view is shown. The helpers set it around their work.
    val isLoading = remember { mutableStateOf(false) }
    // `statusText` holds the status line shown under the spinner while loading. It starts empty.
    val statusText = remember { mutableStateOf("") }
    // `progress` is the fraction shown by the linear indicator, in the 0 to 1 range that indicator
    // uses.
    val progress = remember { mutableFloatStateOf(0f) }
    // `analyzedItems` is a snapshot state list, so adding, removing or replacing items recomposes
    // the counts and the lazy list.
    val analyzedItems = remember { mutableStateListOf<BatchImportItem>() }

    // Launcher Multi-Selection (unterstützt das Anwählen mehrerer Fotos aus der Galerie oder Files)
    val multiPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // The photos are analysed one after another in the composition scope, so leaving the
            // dialog cancels any analysis still in progress. A second pick replaces the earlier
            // list.
            scope.launch {
                // The holders are passed by reference so the helper can fill the list and drive
                // the spinner, status and bar while this composable only reads them.
                processBatchImport(analyzedItems, context, userLocation, uris, isLoading, statusText, progress)
            }
        }
    }

    // With `usePlatformDefaultWidth` off, the platform's default dialog width is not applied, so
    // the card's 95 percent width applies.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true
        )
    ) {
        // The card's width and height are fractions of the dialog window, and the padding keeps a
        // margin from its edges.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.9f)
                .padding(8.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = forestSurface),
            border = BorderStroke(1.dp, cardBorder)
        ) {
            // The header and bottom row keep their natural height. Each view's `weight(1f)` child
            // takes whatever vertical space is left.
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // Header der Box
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("📸", fontSize = 24.sp)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text(text = "Massenimport von Fotos", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                            Text(text = "Mehrere Funde auf einmal einlesen & Duplikate erkennen", color = textSecondary, fontSize = 11.sp)
                        }
                    }
                    // The close icon calls the same `onDismiss` as back press and outside taps, so
                    // closing is handled in one place.
                    IconButton(onClick = onDismiss, content = BatchImportDialogSingletons.closeIcon)
                }
                Spacer(Modifier.height(12.dp))

                // The branch order matters: loading wins over a non-empty list. For example, with
                // 3 analysed items and `isLoading` true, the progress view shows, not the list.
                // The start view appears only when the list is empty and nothing is loading.
                if (analyzedItems.isEmpty() && !isLoading.value) {
                    // Startansicht: Auswahl der Bilder
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            // The icon is decorative, so it has no content description.
                            Icon(
                                imageVector = Icons.Default.PhotoLibrary,
                                contentDescription = null,
                                modifier = Modifier.size(64.dp),
                                tint = goldenAmber
                            )
                            Spacer(Modifier.height(16.dp))
                            Text(
                                text = "Wähle deine Pilzfotos der letzten Tour aus",
                                color = textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = "Die App liest GPS & Datum automatisch aus, filtert bereits importierte Fotos heraus und bestimmt die Pilzart.",
                                color = textSecondary,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(24.dp))
                            Button(
                                onClick = { multiPickerLauncher.launch("image/*") },
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = goldenAmber, contentColor = Color.Black),
                                content = BatchImportDialogSingletons.pickPhotosButtonContent
                            )
                        }
                    }
                } else if (isLoading.value) {
                    // Lade-Fortschrittsanzeige
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The spinner is indeterminate and runs alongside the determinate bar
                            // below it.
                            CircularProgressIndicator(modifier = Modifier.size(48.dp), color = goldenAmber)
                            Spacer(Modifier.height(16.dp))
                            // The status line shows whatever text the running helper last wrote.
                            Text(text = statusText.value, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(8.dp))
                            // The lambda form reads `progress` when the bar draws, so progress
                            // updates need not recompose the whole column.
                            LinearProgressIndicator(
                                progress = { progress.floatValue },
                                modifier = Modifier
                                    .fillMaxWidth(0.7f)
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(3.dp)),
                                color = goldenAmber,
                                trackColor = forestSurfaceVariant
                            )
                        }
                    }
                } else {
                    // Analyse abgeschlossen: Liste aller Bilder anzeigen mit Checkboxen und Editier-Funktion
                    val selectedCount = analyzedItems.count { it.isSelected }
                    // Duplicates are counted whether or not they are selected, so the two counts
                    // are independent. For example, 5 items with 2 duplicates that the user
                    // deselected show "5 Fotos analysiert • 3 zum Import ausgewählt" and "2
                    // bereits vorhanden".
                    val duplicateCount = analyzedItems.count { it.duplicateOfSpotName != null }

                    // Übersichtsleiste
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = forestSurfaceVariant
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // `analyzedItems.size` counts every analysed photo, selected or not.
                            Text(
                                text = "${analyzedItems.size} Fotos analysiert • $selectedCount zum Import ausgewählt",
                                color = textPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            // The duplicate badge shows only when at least one item names an
                            // existing spot.
                            if (duplicateCount > 0) {
                                // The badge uses a fixed colour at 25 percent alpha, so the
                                // surface behind it shows through.
                                Surface(
                                    shape = RoundedCornerShape(6.dp),
                                    color = Color(0xFFE65100).copy(alpha = 0.25f)
                                ) {
                                    Text(
                                        text = "⚠️ $duplicateCount bereits vorhanden",
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                        color = goldenAmber,
                                        fontSize = 11.sp
                                    )
                                }
                            }
                        }
                    }
                    // This spacer separates the summary bar from the scrolling list.
                    Spacer(Modifier.height(8.dp))

                    // Die Foto-Liste zum Verwalten
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The rows are keyed by `item.id`, so row state follows an item when the
                        // list changes. Compose requires these keys to be unique within the list,
                        // so two items with the same id would fail at layout.
                        items(
                            count = analyzedItems.size,
                            key = BatchImportItemKeyFunction({ _, item -> item.id }, analyzedItems),
                            contentType = BatchImportItemTypeFunction(analyzedItems)
                        ) { index ->
                            BatchImportItemRow(analyzedItems, analyzedItems)(this, index)
                        }
                    }

                    // This spacer keeps the bottom actions clear of the last list row.
                    Spacer(Modifier.height(12.dp))

                    // Bottom Actions
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Weitere Fotos hinzufügen
                        OutlinedButton(
                            onClick = { multiPickerLauncher.launch("image/*") },
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = textPrimary),
                            border = BorderStroke(1.dp, forestSurfaceVariant),
                            content = BatchImportDialogSingletons.morePhotosButtonContent
                        )

                        // Speichern Button
                        Button(
                            onClick = {
                                val itemsToSave = analyzedItems.filter { it.isSelected }
                                if (itemsToSave.isEmpty()) {
                                    // The filter reads the list at the moment of the click, while
                                    // `enabled` uses the count from the last composition. This
                                    // toast covers the case where the click still finds nothing
                                    // selected.
                                    Toast.makeText(context, "Bitte mindestens ein Foto auswählen", Toast.LENGTH_SHORT).show()
                                    // Returning from the click lambda skips the save, so no empty
                                    // batch reaches the helper.
                                    return@Button
                                }

                                scope.launch {
                                    // `filter` builds a new list, so adding or removing list
                                    // entries after the click does not change which items are
                                    // saved. The helper gets `onDismiss` and the loading holders,
                                    // so it can show progress and close the dialog itself.
                                    saveBatchImport(itemsToSave, context, onImportComplete, onDismiss, isLoading, statusText)
                                }
                            },
                            enabled = selectedCount > 0,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = goldenAmber,
                                contentColor = Color.Black
                            )
                        ) {
                            // The icon sits beside the label and has no content description of its
                            // own.
                            Icon(Icons.Default.CloudDownload, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            // The label repeats `selectedCount`, so it always matches the summary
                            // bar's selected figure.
                            Text(
                                text = "Alle ${selectedCount} Funde speichern",
                                fontWeight = FontWeight.Bold,
                                fontSize = 13.sp
                            )
                        }
                    }
                }
            }
        }
    }
}
