/*
 * Collects the data for a new spot in a near full-screen dialog and hands the finished
 * MushroomSpot to onSave. Position and date are kept in MutableState holders, so they can be
 * passed to fetchSpotWeather and serve as keys of the LaunchedEffect that reloads the weather
 * after each change. Picking a photo copies it into app storage, reads EXIF and a bitmap on the IO
 * dispatcher and applies position, altitude, date and time from the EXIF data. Then the classifier
 * runs and its category and habitat are taken over. save checks the name, loads weather if none is
 * present, and turns the text fields into typed values with fallbacks.
 */
package com.quaderia.pilztracker.ui.components

import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quaderia.pilztracker.model.MushroomCategory
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.model.WeatherSummary
import com.quaderia.pilztracker.ui.theme.CardBorder
import com.quaderia.pilztracker.ui.theme.ForestGreenLight
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary
import com.quaderia.pilztracker.util.AiClassificationResult
import com.quaderia.pilztracker.util.ExifHelper
import com.quaderia.pilztracker.util.MushroomAiClassifier
import com.quaderia.pilztracker.util.WeatherService
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Form for one new spot. A photo fills position, date and time from its EXIF data and gets a
 * species suggestion; the weather of the find comes from the climate archive.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddSpotDialog(
    userLocation: Pair<Double, Double>?,
    onDismiss: () -> Unit,
    onSave: (MushroomSpot) -> Unit
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so photo analysis and saving are cancelled when the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Taken once, so the default date and time do not move on recomposition.
    val now = remember { Date() }
    // Without a position the form starts at these fixed coordinates, and the user can type over
    // them.
    val start = userLocation ?: (51.1684 to 10.4521)

    var name by remember { mutableStateOf("") }
    var category by remember { mutableStateOf(MushroomCategory.STEINPILZ) }
    var categoryMenuExpanded by remember { mutableStateOf(false) }
    // Each coordinate is kept both as a number and as text. The number changes only when the typed
    // text parses, so input like "-" keeps the last valid coordinate while the field shows what
    // was typed.
    val spotLat = remember { mutableStateOf(start.first) }
    val spotLon = remember { mutableStateOf(start.second) }
    var latText by remember { mutableStateOf(start.first.toString()) }
    var lonText by remember { mutableStateOf(start.second.toString()) }
    var altitudeText by remember { mutableStateOf("0") }
    // Date text in dd.MM.yyyy. save takes the year from the digits after the last dot.
    val spotDate = remember { mutableStateOf(SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(now)) }
    var timeText by remember { mutableStateOf(SimpleDateFormat("HH:mm", Locale.GERMAN).format(now)) }
    var quantityText by remember { mutableStateOf("1") }
    // The rating starts at the full five stars.
    var rating by remember { mutableIntStateOf(5) }
    var habitat by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var photoPath by remember { mutableStateOf<String?>(null) }
    var photoPreview by remember { mutableStateOf<ImageBitmap?>(null) }
    var aiResult by remember { mutableStateOf<AiClassificationResult?>(null) }
    var isAnalyzing by remember { mutableStateOf(false) }
    // Passed as holders to fetchSpotWeather rather than as snapshot values. The weather line reads
    // both of them.
    val weatherData = remember { mutableStateOf<WeatherSummary?>(null) }
    val isFetchingWeather = remember { mutableStateOf(false) }

    // The find's weather follows place and date; a short pause lets typing settle first.
    LaunchedEffect(spotLat.value, spotLon.value, spotDate.value) {
        // LaunchedEffect restarts on each key change and cancels a running delay, so fast typing
        // fetches only after 400 ms without a change.
        delay(400)
        // The loading flag is set before the fetch; while it is true the weather line shows the
        // loading text.
        isFetchingWeather.value = true
        fetchSpotWeather(spotLat, spotLon, spotDate, weatherData, isFetchingWeather)
    }

    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Shows the progress row; it is reset only at the end of this coroutine, after the
            // classifier returns.
            isAnalyzing = true
            // A random name per pick keeps each photo in its own file. The folder is created if
            // missing.
            val file = File(context.filesDir, "spot_images").apply { mkdirs() }.let { File(it, "spot_${UUID.randomUUID()}.jpg") }
            val (exif, bitmap) = withContext(Dispatchers.IO) {
                val source = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later, setRequireOriginal asks for the photo with its
                    // location metadata kept. If the call throws, the uri is used as it is.
                    try { MediaStore.setRequireOriginal(uri) } catch (e: Exception) { uri }
                } else uri
                // When openInputStream returns null nothing is copied, and EXIF and bitmap are
                // then read from a file that was never written.
                context.contentResolver.openInputStream(source)?.use { input -> file.outputStream().use { input.copyTo(it) } }
                ExifHelper.extractExifFromFile(file) to loadUprightBitmap(file)
            }
            photoPath = file.absolutePath
            photoPreview = bitmap?.asImageBitmap()
            // The position is applied only when EXIF flags GPS and both coordinates exist. The
            // text fields are updated too, and the new values restart the weather effect.
            if (exif.hasGps && exif.latitude != null && exif.longitude != null) {
                spotLat.value = exif.latitude
                spotLon.value = exif.longitude
                latText = exif.latitude.toString()
                lonText = exif.longitude.toString()
            }
            // Altitude is cut to whole metres, so 412.8 becomes "412".
            exif.altitude?.let { altitudeText = it.toInt().toString() }
            // Date and time are replaced by the EXIF values on every pick, even when the user
            // typed others.
            spotDate.value = exif.dateFormatted
            timeText = exif.timeFormatted
            // Classification is CPU work and runs on the Default dispatcher; the bitmap it gets
            // may be null.
            val result = withContext(Dispatchers.Default) { MushroomAiClassifier.classifyMushroom(context, bitmap, exif) }
            aiResult = result
            // The suggestion overwrites the chosen category and any habitat already typed.
            category = result.predictedCategory
            habitat = result.habitat.primaryHabitat
            isAnalyzing = false
        }
    }

    // Reads all form state at the moment of the click; the only check is the name.
    fun save() {
        if (name.isBlank()) {
            Toast.makeText(context, "Bitte gib der Fundstelle einen Namen.", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            // Uses the weather already loaded; if none is loaded yet, the save waits for a fetch
            // before onSave is called.
            val weather = weatherData.value ?: WeatherService.fetchHistoricalClimate(spotLat.value, spotLon.value, spotDate.value)
            // Copied to a local so the same result is used for all the fields below.
            val ai = aiResult
            onSave(
                MushroomSpot(
                    id = UUID.randomUUID().toString(),
                    name = name.trim(),
                    scientificName = ai?.speciesLatin ?: category.scientificName,
                    category = category,
                    latitude = spotLat.value,
                    longitude = spotLon.value,
                    altitudeMeters = altitudeText.replace(',', '.').toDoubleOrNull() ?: 0.0,
                    year = spotDate.value.substringAfterLast('.').toIntOrNull() ?: Calendar.getInstance().get(Calendar.YEAR),
                    dateFormatted = spotDate.value,
                    timeFormatted = timeText,
                    quantityFound = quantityText.toIntOrNull() ?: 1,
                    habitat = habitat.ifBlank { category.typicalHabitat },
                    notes = notes.trim(),
                    weather = weather,
                    photoUri = photoPath,
                    ratingStars = rating,
                    customSpeciesName = ai?.speciesGerman,
                    customEdibility = ai?.edibility,
                    customEmoji = ai?.emoji,
                    idealTempMin = ai?.tempMin,
                    idealTempOpt = ai?.tempOpt,
                    idealTempMax = ai?.tempMax,
                    minRainMm = ai?.minRainMm,
                    idealRainMm = ai?.idealRainMm,
                    customGrowthRecipe = ai?.growthRecipe
                )
            )
        }
    }

    // Turning off the platform width lets the card take 95 % of the screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.92f).padding(8.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ForestSurface),
            border = BorderStroke(1.dp, CardBorder)
        ) {
            Column(Modifier.fillMaxSize().padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🍄 Neue Fundstelle", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss, content = BatchImportDialogSingletons.closeIcon)
                }
                // The weight lets the scrolling form fill the space between the header and the
                // button row, so the buttons stay in view.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    photoPreview?.let {
                        Image(it, "Fundfoto", Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                    }
                    OutlinedButton(onClick = { photoPicker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (photoPath == null) "📷 Foto wählen (GPS & Datum aus EXIF)" else "📷 Anderes Foto wählen", color = GoldenAmber)
                    }
                    if (isAnalyzing) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = GoldenAmber, strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text("Analysiere Foto …", color = TextSecondary, fontSize = 12.sp)
                        }
                    }
                    aiResult?.let { ai ->
                        Text(
                            "🤖 KI-Vorschlag: ${ai.speciesGerman} (${ai.confidencePercent} %) · ${ai.aiProviderUsed}",
                            color = ForestGreenLight,
                            fontSize = 12.sp
                        )
                    }
                    FormField("Name der Fundstelle", name) { name = it }
                    // The read-only field acts as the anchor that opens the category menu.
                    ExposedDropdownMenuBox(expanded = categoryMenuExpanded, onExpandedChange = { categoryMenuExpanded = it }) {
                        OutlinedTextField(
                            value = "${category.iconEmoji} ${category.germanName}",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Pilzart") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryMenuExpanded) },
                            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable)
                        )
                        ExposedDropdownMenu(expanded = categoryMenuExpanded, onDismissRequest = { categoryMenuExpanded = false }) {
                            MushroomCategory.entries.forEach { cat ->
                                DropdownMenuItem(
                                    text = { Text("${cat.iconEmoji} ${cat.germanName}") },
                                    onClick = {
                                        category = cat
                                        // A changed species drops the AI details that belong to another one.
                                        aiResult = aiResult?.takeIf { it.predictedCategory == cat }
                                        categoryMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FormField("Breitengrad", latText, Modifier.weight(1f), KeyboardType.Decimal) {
                            latText = it
                            // The text always follows the input. The coordinate changes only for
                            // parseable input, and only that change reloads the weather.
                            it.replace(',', '.').toDoubleOrNull()?.let { v -> spotLat.value = v }
                        }
                        FormField("Längengrad", lonText, Modifier.weight(1f), KeyboardType.Decimal) {
                            lonText = it
                            it.replace(',', '.').toDoubleOrNull()?.let { v -> spotLon.value = v }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Every keystroke writes straight into spotDate and so restarts the
                        // weather effect; the 400 ms delay groups these restarts.
                        FormField("Datum (TT.MM.JJJJ)", spotDate.value, Modifier.weight(1f)) { spotDate.value = it }
                        FormField("Uhrzeit", timeText, Modifier.weight(0.7f)) { timeText = it }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FormField("Höhe (m)", altitudeText, Modifier.weight(1f), KeyboardType.Number) { altitudeText = it }
                        FormField("Anzahl", quantityText, Modifier.weight(1f), KeyboardType.Number) { quantityText = it }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Bewertung", color = TextSecondary, fontSize = 13.sp)
                        (1..5).forEach { star ->
                            TextButton(onClick = { rating = star }) {
                                Text(if (star <= rating) "★" else "☆", color = GoldenAmber, fontSize = 20.sp)
                            }
                        }
                    }
                    FormField("Biotop / Standort", habitat) { habitat = it }
                    FormField("Notizen", notes) { notes = it }
                    Text(
                        when {
                            isFetchingWeather.value -> "🌦️ Lade Wetter zum Fundtag …"
                            else -> weatherData.value?.let { "${it.totalRainPriorFormatted} · ${it.rain7DaysFormatted} · ${it.tempFormatted} · ${it.moistureFormatted}" } ?: ""
                        },
                        color = TextSecondary,
                        fontSize = 12.sp
                    )
                }
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { Text("Abbrechen", color = TextPrimary) }
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = { save() },
                        colors = ButtonDefaults.buttonColors(containerColor = GoldenAmber, contentColor = Color.Black)
                    ) { Text("Speichern", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

/**
 * Single-line outlined field used for every text input in the form. It is full width unless a
 * modifier is given, and keyboardType chooses the soft keyboard.
 */
@Composable
private fun FormField(
    label: String,
    value: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier,
        label = { Text(label, fontSize = 12.sp) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}
