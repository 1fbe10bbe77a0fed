package com.quaderia.pilztracker.ui.components

import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import com.quaderia.pilztracker.ui.theme.cardBorder
import com.quaderia.pilztracker.ui.theme.forestSurface
import com.quaderia.pilztracker.ui.theme.forestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.goldenAmber
import com.quaderia.pilztracker.ui.theme.textPrimary
import com.quaderia.pilztracker.ui.theme.textSecondary
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * A dialog that picks several photos, reads the species suggestion, GPS and date for each, and
 * lets the user review the items before saving the selected ones. userLocation is used as a
 * fallback position for photos without GPS data.
 */
@Composable
fun BatchImportDialog(
    userLocation: Pair<Double, Double>?,
    onDismiss: () -> Unit,
    onImportComplete: (Int) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var isLoading by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf("") }
    var progress by remember { mutableFloatStateOf(0f) }
    val analyzedItems = remember { mutableStateListOf<BatchImportItem>() }

    // Launcher Multi-Selection (unterstützt das Anwählen mehrerer Fotos aus der Galerie oder Files)
    val multiPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents()
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // The loop runs one photo after another in the composition scope, so leaving the
            // dialog cancels any analysis still in progress.
            scope.launch {
                isLoading = true
                statusText = "Lese GPS, Datum & KI-Bestimmung aus ${uris.size} Fotos..."
                progress = 0.1f

                val results = mutableListOf<BatchImportItem>()
                uris.forEachIndexed { index, uri ->
                    // KI Analyse aufrufen
                    val classifier = AutomatedMushroomClassifier()
                    // A failed bitmap load or classification gives a default
                    // MushroomClassification instead of aborting the batch, so one bad photo never
                    // stops the others from being listed.
                    val analysis = try {
                        classifier.classifyMushrooms(loadBitmap(uri, context))
                    } catch (e: Exception) {
                        MushroomClassification()
                    }
                    // The classifier is created and closed once per photo. close() is not reached
                    // if the constructor or loadBitmap throws something other than an Exception.
                    classifier.close()

                    // EXIF Werte extrahieren (GPS, Datum, Uhrzeit)
                    var lat: Double? = null
                    var lng: Double? = null
                    var date = ""
                    var time = "00:00"

                    try {
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            val exif = ExifInterface(input)
                            val latLong = DoubleArray(2)
                            val exifLatLong = exif.latLong
                            if (exifLatLong != null) {
                                latLong[0] = exifLatLong[0]
                                latLong[1] = exifLatLong[1]
                                // Coordinates are only taken when EXIF holds a complete lat/long
                                // pair; otherwise lat and lng stay null and the user location is
                                // used below.
                                lat = latLong[0]
                                lng = latLong[1]
                            }
                            
                            // Datum/Uhrzeit aus EXIF lesen
                            val dtString = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                                ?: exif.getAttribute(ExifInterface.TAG_DATETIME)
                            // A value without a space is ignored entirely, so date stays empty and
                            // falls back to today, while time stays at "00:00".
                            if (dtString != null && dtString.contains(" ")) {
                                val parts = dtString.split(" ")
                                // Only the colons in the date part are swapped for dashes, which
                                // turns it into ISO form, e.g. "2023:10:12" -> "2023-10-12", the
                                // same form LocalDate.toString produces for the fallback below.
                                date = parts[0].replace(":", "-") // "2023:10:12" -> "2023-10-12"
                                // EXIF stores "yyyy:MM:dd HH:mm:ss", so the part after the space
                                // is the time and its first five characters give "HH:mm", e.g.
                                // "14:30:00" -> "14:30". A time part shorter than five characters
                                // makes substring throw; the surrounding catch then logs the error
                                // and keeps whatever date was already set, with time left at
                                // "00:00".
                                time = parts[1].substring(0, 5)   // "14:30:00" -> "14:30"
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("BatchImport", "Fehler beim Lesen von EXIF: ${e.message}")
                    }

                    // A photo without a usable EXIF date gets today's date, and the user can edit
                    // it in the list.
                    if (date.isEmpty()) {
                        date = java.time.LocalDate.now().toString()
                    }

                    // Ohne EXIF-GPS auf den aktuellen Standort zurückfallen
                    val latitude = lat ?: userLocation?.first
                    val longitude = lng ?: userLocation?.second

                    // Klume/Cluster zuweisen basierend auf den Fundkoordinaten
                    val assignedCluster = if (latitude != null && longitude != null) {
                        val cluster = com.quaderia.pilztracker.utils.gps.ClusterUtils.getClusterForLocation(context, latitude, longitude)
                        cluster?.id
                    } else {
                        null
                    }

                    // Every item starts selected, and duplicate fields are always null here, so
                    // the duplicate count and duplicate warnings in the list stay empty for items
                    // built by this loop.
                    results.add(
                        BatchImportItem(
                            uri = uri,
                            fileName = "Pilzfund ${index + 1}",
                            latitude = latitude,
                            longitude = longitude,
                            date = date,
                            time = time,
                            suggestedSpecies = analysis.speciesName,
                            suggestedGenus = analysis.genus ?: "Unbekannte Gattung",
                            confidence = analysis.confidence,
                            isSelected = true, // Standardmäßig alle auswählen
                            assignedClusterId = assignedCluster,
                            duplicateOfSpotName = null,
                            duplicateDistanceMeters = null
                        )
                    )

                    // Progress starts at 0.1 once the run begins, and the remaining 0.9 is shared
                    // evenly across the photos. With 4 photos it goes 0.325, 0.55, 0.775, 1.0, so
                    // the last photo always lands exactly on 1.0.
                    progress = 0.1f + (index + 1).toFloat() / uris.size * 0.9f
                }

                // Clearing before adding means a second pick replaces the earlier analysed list
                // instead of extending it, which also drops any edits and selections made on it.
                analyzedItems.clear()
                analyzedItems.addAll(results)
                isLoading = false
            }
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true
        )
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.9f)
                .padding(8.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = forestSurface),
            border = BorderStroke(1.dp, cardBorder)
        ) {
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
                    IconButton(onClick = onDismiss) {
                        Icon(androidx.compose.material.icons.Icons.Default.Close, contentDescription = "Schließen", tint = textSecondary)
                    }
                }
                Spacer(Modifier.height(12.dp))

                // Three states: nothing analysed and idle shows the picker, loading shows
                // progress, and otherwise the result list is shown. While loading, the list is
                // hidden even if items already exist.
                if (analyzedItems.isEmpty() && !isLoading) {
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
                                colors = ButtonDefaults.buttonColors(containerColor = goldenAmber, contentColor = Color.Black)
                            ) {
                                Icon(androidx.compose.material.icons.Icons.Default.Collections, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text("Fotos zum Batch-Import auswählen", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                } else if (isLoading) {
                    // Lade-Fortschrittsanzeige
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(modifier = Modifier.size(48.dp), color = goldenAmber)
                            Spacer(Modifier.height(16.dp))
                            Text(text = statusText, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(8.dp))
                            LinearProgressIndicator(
                                progress = { progress },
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
                            Text(
                                text = "${analyzedItems.size} Fotos analysiert • $selectedCount zum Import ausgewählt",
                                color = textPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            if (duplicateCount > 0) {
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
                    Spacer(Modifier.height(8.dp))

                    // Die Foto-Liste zum Verwalten
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        itemsIndexed(analyzedItems) { index, item ->
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(
                                    containerColor = if (item.isSelected) forestSurfaceVariant else forestSurface
                                ),
                                border = BorderStroke(
                                    1.dp,
                                    if (item.duplicateOfSpotName != null) Color(0xFFE65100)
                                    else if (item.isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.75f) else cardBorder
                                )
                            ) {
                                Column(modifier = Modifier.padding(10.dp)) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Checkbox zum Aktivieren des Imports
                                        Checkbox(
                                            checked = item.isSelected,
                                            onCheckedChange = { checked ->
                                                analyzedItems[index] = item.copy(isSelected = checked)
                                            },
                                            colors = CheckboxDefaults.colors(
                                                checkedColor = goldenAmber,
                                                checkmarkColor = Color.Black,
                                                uncheckedColor = textSecondary
                                            )
                                        )
                                        Spacer(Modifier.width(8.dp))

                                        // Funddaten bearbeiten
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(
                                                text = item.suggestedSpecies ?: "Unbekannte Art",
                                                color = textPrimary,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Bold,
                                                maxLines = 1
                                            )
                                            Text(
                                                text = if (item.confidence > 0.3f) "KI sicher: ${(item.confidence * 100).toInt()}%" else "Bitte Art manuell prüfen",
                                                color = if (item.confidence > 0.3f) textSecondary else goldenAmber,
                                                fontSize = 10.sp
                                            )
                                            
                                            Spacer(Modifier.height(4.dp))

                                            // GPS & Datum editierbar
                                            val gpsColor = if (item.latitude == null) Color(0xFFC62828) else textPrimary
                                            Text(
                                                text = if (item.latitude != null) "📍 GPS: ${String.format(Locale.US, "%.4f", item.latitude)}, ${String.format(Locale.US, "%.4f", item.longitude)}" else "📍 GPS: Nicht erkannt! Bitte editieren!",
                                                color = gpsColor,
                                                fontSize = 10.sp,
                                                fontWeight = FontWeight.Bold
                                            )
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                OutlinedTextField(
                                                    value = item.date,
                                                    onValueChange = { analyzedItems[index] = item.copy(date = it) },
                                                    modifier = Modifier.weight(1f).height(48.dp),
                                                    label = { Text("Datum (JJJJ-MM-TT)", fontSize = 8.sp) },
                                                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 10.sp),
                                                    colors = OutlinedTextFieldDefaults.colors(
                                                        focusedTextColor = textPrimary,
                                                        unfocusedTextColor = textPrimary,
                                                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                                                        unfocusedBorderColor = cardBorder
                                                    )
                                                )
                                                Spacer(Modifier.width(4.dp))
                                                OutlinedTextField(
                                                    value = item.time,
                                                    onValueChange = { analyzedItems[index] = item.copy(time = it) },
                                                    modifier = Modifier.weight(0.7f).height(48.dp),
                                                    label = { Text("Uhrzeit (HH:MM)", fontSize = 8.sp) },
                                                    textStyle = androidx.compose.ui.text.TextStyle(fontSize = 10.sp),
                                                    colors = OutlinedTextFieldDefaults.colors(
                                                        focusedTextColor = textPrimary,
                                                        unfocusedTextColor = textPrimary,
                                                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                                                        unfocusedBorderColor = cardBorder
                                                    )
                                                )
                                            }
                                        }
                                    }

                                    // Warnung bei Duplikaten
                                    if (item.duplicateOfSpotName != null) {
                                        Spacer(Modifier.height(6.dp))
                                        Surface(
                                            shape = RoundedCornerShape(8.dp),
                                            color = Color(0xFFE65100).copy(alpha = 0.2f),
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            Row(
                                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Icon(
                                                    imageVector = androidx.compose.material.icons.Icons.Default.Warning,
                                                    contentDescription = null,
                                                    tint = goldenAmber,
                                                    modifier = Modifier.size(14.dp)
                                                )
                                                Spacer(Modifier.width(4.dp))
                                                Text(
                                                    text = "⚠️ Dieser Fund ist bereits getrackt: '${item.duplicateOfSpotName}' (nur ${item.duplicateDistanceMeters} Meter entfernt). " +
                                                            "Du kannst ihn trotzdem manuell speichern.",
                                                    color = goldenAmber,
                                                    fontSize = 9.sp,
                                                    lineHeight = 11.sp
                                                )
                                            }
                                        }
                                    }

                                    // --- Klume/Sperrzone Warnhinweis beim Batch-Import (Zuweisungs-Liste) ---
                                    if (item.assignedClusterId != null) {
                                        Spacer(Modifier.height(4.dp))
                                        Surface(
                                            shape = RoundedCornerShape(8.dp),
                                            color = Color(0xFFFFEBEE).copy(alpha = if (isSystemInDarkTheme()) 0.15f else 1f),
                                            modifier = Modifier.fillMaxWidth()
                                        ) {
                                            Row(
                                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Icon(
                                                    imageVector = androidx.compose.material.icons.Icons.Default.Info,
                                                    contentDescription = null,
                                                    tint = Color(0xFFC62828),
                                                    modifier = Modifier.size(12.dp)
                                                )
                                                Spacer(Modifier.width(3.dp))
                                                Text(
                                                    text = "💡 Hinweis: Dieser Fundort liegt innerhalb eines abgesperrten Klumen-Waldstückes (${item.assignedClusterId ?: "N/A"}).",
                                                    color = Color(0xFFC62828),
                                                    fontSize = 9.sp,
                                                    lineHeight = 11.sp
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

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
                            border = BorderStroke(1.dp, forestSurfaceVariant)
                        ) {
                            Icon(androidx.compose.material.icons.Icons.Default.Photo, contentDescription = null)
                            Spacer(Modifier.width(4.dp))
                            Text("Weitere Fotos", fontSize = 12.sp)
                        }

                        // Speichern Button
                        Button(
                            onClick = {
                                val itemsToSave = analyzedItems.filter { it.isSelected }
                                if (itemsToSave.isEmpty()) {
                                    Toast.makeText(context, "Bitte mindestens ein Foto auswählen", Toast.LENGTH_SHORT).show()
                                    return@Button
                                }

                                scope.launch {
                                    isLoading = true
                                    statusText = "Importiere Fotos in die lokale Datenbank..."

                                    // 1. Fotos kompakt im App-Storage speichern
                                    val persistedItems = itemsToSave.map { item ->
                                        val localUriStr = persistPhotoToInternalStorage(context, item.uri)
                                        item.copy(uri = localUriStr?.toUri() ?: item.uri)
                                    }

                                    // 2. Fund-Einträge anlegen
                                    statusText = "Erstelle Fund-Einträge & Tagebuch..."
                                    // Entries are created after all copies have finished, so every
                                    // saved entry already carries its final URI.
                                    importBatchSpots(context, persistedItems)
                                    
                                    // The count passed on is the number of selected items, not a
                                    // confirmed number of rows actually written.
                                    onImportComplete(persistedItems.size)
                                    // The dialog closes straight after import, and isLoading is
                                    // never reset, because the dialog goes away anyway.
                                    onDismiss()
                                }
                            },
                            enabled = selectedCount > 0,
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = goldenAmber,
                                contentColor = Color.Black
                            )
                        ) {
                            Icon(androidx.compose.material.icons.Icons.Default.CloudDownload, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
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
