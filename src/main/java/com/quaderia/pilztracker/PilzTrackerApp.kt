/*
 * Builds the app's one top-level screen from shared repository state. It starts the map tile cache
 * and the spot storage, reads the spot list as Compose state, narrows it through the filter bar,
 * and shows the result on a map or in a list. Each dialog, sheet and menu action has its own
 * remembered flag, so opening one only sets a value, and the matching block near the end of the
 * scaffold draws it. Picking a spot to navigate to replaces the whole scaffold with the compass
 * view until its back callback clears that choice. Backups and restores go through the system
 * document pickers, and a few settings are kept in the pilz_prefs shared preferences.
 */
package com.quaderia.pilztracker

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.model.Edibility
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.ui.compass.CompassNavView
import com.quaderia.pilztracker.ui.components.AboutDialog
import com.quaderia.pilztracker.ui.components.AdBannerView
import com.quaderia.pilztracker.ui.components.AdMobConfig
import com.quaderia.pilztracker.ui.components.AddSpotDialog
import com.quaderia.pilztracker.ui.components.AiSettingsDialog
import com.quaderia.pilztracker.ui.components.AppTutorialSpotlight
import com.quaderia.pilztracker.ui.components.BatchImportDialog
import com.quaderia.pilztracker.ui.components.FeedbackDialog
import com.quaderia.pilztracker.ui.components.FilterBar
import com.quaderia.pilztracker.ui.components.HelpDialog
import com.quaderia.pilztracker.ui.components.OnboardingDialog
import com.quaderia.pilztracker.ui.components.SpotDetailSheet
import com.quaderia.pilztracker.ui.components.SproutRadarSheet
import com.quaderia.pilztracker.ui.list.MushroomListView
import com.quaderia.pilztracker.ui.map.MushroomMapView
import com.quaderia.pilztracker.ui.map.OsmTileProvider
import com.quaderia.pilztracker.ui.theme.AppThemeMode
import com.quaderia.pilztracker.ui.theme.ForestSurface
import com.quaderia.pilztracker.ui.theme.ForestSurfaceVariant
import com.quaderia.pilztracker.ui.theme.GoldenAmber
import com.quaderia.pilztracker.ui.theme.TextPrimary
import com.quaderia.pilztracker.ui.theme.TextSecondary
import com.quaderia.pilztracker.util.BackupRestoreHelper
import com.quaderia.pilztracker.util.SproutPredictionResult
import com.quaderia.pilztracker.util.SproutPredictor
import com.quaderia.pilztracker.util.WeatherService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The caller supplies the heading and location, and they are passed on unchanged to the map, list,
 * compass, dialogs and sprout radar. The theme mode is not stored here but handed back through
 * onThemeModeChange, so the menu label flips only after the caller recomposes with the new mode. A
 * non-blank initialSpotIdToNavigate opens the compass for that spot as soon as a spot with that id
 * is in the list.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun PilzTrackerApp(
    deviceHeading: Float,
    userLocation: Pair<Double, Double>?,
    currentThemeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    initialSpotIdToNavigate: String? = null
) {
    // This one context serves for preferences, toasts and the content resolver, and it is also
    // cast to Activity below to reach the window.
    val context = LocalContext.current

    // Initialize OSM File Cache and Repository storage
    LaunchedEffect(Unit) {
        // Keyed on Unit, so both init calls run once when this composable enters composition and
        // not on each recomposition. Effects run after composition, so the first frame's reads of
        // MushroomRepository below happen before these calls finish.
        OsmTileProvider.init(context)
        MushroomRepository.init(context)
    }

    // State & Prefs based property acquiring current context and managing dynamic hardware screen flags
    val keepScreenOn = remember {
        // Read from preferences once, when this state is first remembered, and false if the key
        // was never written. The menu toggle below writes both this state and the preference,
        // which keeps the two in step.
        mutableStateOf(context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE).getBoolean("keep_screen_on", false))
    }
    // Null when the context is not an Activity. The safe calls in the effect below then skip every
    // window call.
    val activity = context as? Activity
    // SideEffect runs after every successful composition. The window flag therefore always matches
    // keepScreenOn, including after the activity is recreated, because the value is read again
    // from the preferences. If context is not an Activity, nothing happens and the setting only
    // changes the menu text.
    // Read during composition, so that toggling it recomposes here and runs the effect again.
    val screenOn = keepScreenOn.value
    SideEffect {
        if (screenOn) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // 1. Create Backup Activity Launcher (via Storage Access Framework)
    val createBackupLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri != null) {
            // uri is null when the user cancels the picker, and then nothing happens. Any
            // exception from opening the stream or writing the zip is caught here and shown as a
            // toast, so it never leaves the result callback.
            try {
                // openOutputStream may return null. The elvis below then counts that as a failed
                // backup.
                val outputStream = context.contentResolver.openOutputStream(uri)
                // use closes the stream once createBackupZip returns or throws, and its Boolean
                // result becomes success. A null stream skips the block and gives false.
                val success = outputStream?.use { out ->
                    BackupRestoreHelper.createBackupZip(context, out)
                } ?: false
                if (success) {
                    // The count is read from the repository when the toast is built, not reported
                    // by the zip writer.
                    Toast.makeText(
                        context, 
                        "✅ ${MushroomRepository.getAllSpots().size} Fundstellen & Fotos im Backup gesichert!", 
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(context, "❌ Fehler beim Sichern der Backup-Datei.", Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(context, "❌ Fehler beim Sichern: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // 2. Restore Backup Activity Launcher (via Storage Access Framework)
    val restoreBackupLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            try {
                // The same cancel-and-catch pattern as the backup launcher applies here.
                val inputStream = context.contentResolver.openInputStream(uri)
                // restoreBackupZip returns a pair of a flag and a message. Only the message is
                // used, as the toast text. A stream that cannot be opened gives a fixed failure
                // pair.
                val resultPair = inputStream?.use { inp ->
                    BackupRestoreHelper.restoreBackupZip(context, inp)
                } ?: Pair(false, "Konnte Backup-Datei nicht öffnen.")
                
                Toast.makeText(context, resultPair.second, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // Exceptions from opening or reading the file end here. Ones that restoreBackupZip
                // handles itself come back in its message instead.
                Toast.makeText(context, "❌ Fehler beim Wiederherstellen: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ── Collect live data from MushroomRepository ──────────────────────────
    val allSpots by MushroomRepository.spots.collectAsState()
    // allSpots serves only as the remember key. Both helpers read the repository's current state
    // rather than taking the list, so they are computed again only when the collected list emits a
    // new value.
    val availableYears = remember(allSpots) { MushroomRepository.getAvailableYears() }
    val discoveredSpecies = remember(allSpots) { MushroomRepository.getDiscoveredSpecies() }

    // ── UI State ───────────────────────────────────────────────────────────
    val selectedSpot = remember { mutableStateOf<MushroomSpot?>(null) }
    // Non-null means compass mode. The check after the filters then returns early and draws only
    // the compass. The list, the detail sheet, the sprout radar and the handed-in id all set it.
    var navigatingToSpot by remember { mutableStateOf<MushroomSpot?>(null) }
    // Each flag from here to showTutorial gates one overlay drawn after the main column. Plain
    // remember keeps them across recompositions but not when the activity is recreated.
    val showAddSpot = remember { mutableStateOf(false) }
    val showBatchImport = remember { mutableStateOf(false) }
    val showSproutRadar = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    // Onboarding, and the tutorial below, show at start while their preference key is false or
    // missing. Nothing in this function writes those keys; closing either overlay here only clears
    // the in-memory flag.
    val showOnboarding = remember {
        mutableStateOf(!context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE).getBoolean("onboarding_shown", false))
    }
    // Read from AdMobConfig once. The banner's upgrade callback sets both this state and the
    // stored setting.
    val isProMode = remember { mutableStateOf(AdMobConfig.isProMode(context)) }
    // Starts on the map. The filter bar's toggle switches between map and list.
    val showMapView = remember { mutableStateOf(true) }
    val showMoreMenu = remember { mutableStateOf(false) }
    val showAiSettings = remember { mutableStateOf(false) }
    val showDeleteAll = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val showTutorial = remember {
        mutableStateOf(!context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE).getBoolean("tutorial_shown", false))
    }

    // Open compass navigation directly when a spot id was handed in
    var openedSpotId by remember { mutableStateOf<String?>(null) }
    // Keyed on the id as well, so a new handed-in id also triggers a lookup even when the list is
    // unchanged.
    LaunchedEffect(allSpots, initialSpotIdToNavigate) {
        if (!initialSpotIdToNavigate.isNullOrBlank() && initialSpotIdToNavigate != openedSpotId) {
            // The effect runs again whenever allSpots changes. If the repository has not loaded
            // yet, the first run finds nothing, and a later run opens the compass once the spot
            // appears. If no spot matches the id, navigatingToSpot stays unchanged. Each handed-in
            // id opens the compass once, so leaving it with onBack and then changing the spot list
            // does not open it again.
            allSpots.find { it.id == initialSpotIdToNavigate }?.let { navigatingToSpot = it; openedSpotId = it.id }
        }
    }

    // The filters start empty. A null year, species or edibility means no limit on that field.
    var searchQuery by remember { mutableStateOf("") }
    val filterYear = remember { mutableStateOf<String?>(null) }
    var filterSpecies by remember { mutableStateOf<String?>(null) }
    var filterEdibility by remember { mutableStateOf<Edibility?>(null) }

    // ── Filtered spots (reactive) ──────────────────────────────────────────
    val filteredSpots = remember(allSpots, searchQuery, filterYear.value, filterSpecies, filterEdibility) {
        // Keyed on allSpots and on every filter value, so any data change or filter edit runs
        // filterSpots again. filterSpots reads the repository's own list, and allSpots only
        // triggers it. The category filter is always null, so this screen never filters by
        // category.
        MushroomRepository.filterSpots(
            yearFilter = filterYear.value,
            categoryFilter = null,
            speciesFilter = filterSpecies,
            edibilityFilter = filterEdibility,
            searchQuery = searchQuery
        )
    }

    // ── Compass navigation ─────────────────────────────────────────────────
    navigatingToSpot?.let { spot ->
        CompassNavView(
            target = spot,
            userLocation = userLocation,
            deviceHeading = deviceHeading,
            onBack = { navigatingToSpot = null }
        )
        // Returning early skips the scaffold entirely, so no overlay is drawn while navigating.
        // The states above stay remembered, so filters, view mode and open flags are as they were
        // once onBack clears navigatingToSpot.
        return
    }

    // ── Main Navigator Layout ──────────────────────────────────────────────
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                actions = {
                    // Feedback button
                    IconButton(onClick = { showFeedback.value = true }) {
                        // This and the first menu item set the same flag, so either one opens the
                        // feedback dialog.
                        Icon(Icons.Default.Email, contentDescription = "Feedback", modifier = Modifier.size(28.dp))
                    }

                    // Batch import button
                    IconButton(onClick = { showBatchImport.value = true }) {
                        // Opens BatchImportDialog. Its save callback is wired further down.
                        Icon(Icons.Default.List, contentDescription = "Batch-Import", modifier = Modifier.size(28.dp))
                    }

                    // Add Mushroom Spot Button
                    IconButton(onClick = { showAddSpot.value = true }) {
                        // Does the same as the floating action button: both set showAddSpot.
                        Icon(Icons.Default.AddCircle, contentDescription = "Hinzufügen", modifier = Modifier.size(28.dp))
                    }

                    // More options action menu
                    IconButton(onClick = { showMoreMenu.value = true }) {
                        // This button only expands the menu. The DropdownMenu below reads the same
                        // flag, and dismissing it sets the flag back to false.
                        Icon(Icons.Default.MoreVert, contentDescription = "Menü", modifier = Modifier.size(28.dp))
                    }

                    // Expandable dropdown menu
                    DropdownMenu(
                        expanded = showMoreMenu.value,
                        onDismissRequest = { showMoreMenu.value = false },
                        modifier = Modifier.background(ForestSurface)
                    ) {
                        // Every item in this menu first collapses the menu and then sets its
                        // target flag or runs its action.
                        DropdownMenuItem(
                            text = { Text("✉️ Feedback senden", color = TextPrimary) },
                            onClick = { showMoreMenu.value = false; showFeedback.value = true }
                        )
                        // Sets the tutorial flag directly, so the tour can be replayed even after
                        // its preference key has been set.
                        DropdownMenuItem(
                            text = { Text("🎓 App-Tour starten", color = TextPrimary) },
                            onClick = { showMoreMenu.value = false; showTutorial.value = true }
                        )
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = ForestSurfaceVariant
                        )
                        // Opens the AI settings dialog through its flag.
                        DropdownMenuItem(
                            text = { Text("🤖 KI-Vision & API-Key", color = TextPrimary) },
                            onClick = { showMoreMenu.value = false; showAiSettings.value = true }
                        )
                        
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = ForestSurfaceVariant
                        )

                        // The filter bar's onOpenRadar sets the same flag, so the radar sheet
                        // opens from either place.
                        DropdownMenuItem(
                            text = { Text("🔮 Sprout-Radar öffnen", color = TextPrimary) },
                            onClick = { showMoreMenu.value = false; showSproutRadar.value = true }
                        )

                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = ForestSurfaceVariant
                        )

                        // ── LIVE DESIGN TOGGLE ACTION ──
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = if (currentThemeMode == AppThemeMode.FOREST_DARK) 
                                        "🎨 Material You (Dynamic) aktivieren" 
                                    else 
                                        "🌲 Wald-Modus (Forest Dark) aktivieren",
                                    color = TextPrimary
                                )
                            },
                            onClick = {
                                showMoreMenu.value = false
                                val newMode = if (currentThemeMode == AppThemeMode.FOREST_DARK) {
                                    // The toggle knows only two modes: FOREST_DARK switches to
                                    // MATERIAL_YOU, and any other mode switches to FOREST_DARK.
                                    // The toast names newMode right away, before the caller has
                                    // applied it.
                                    AppThemeMode.MATERIAL_YOU
                                } else {
                                    AppThemeMode.FOREST_DARK
                                }
                                onThemeModeChange(newMode)
                                Toast.makeText(
                                    context,
                                    "${newMode.title} aktiviert",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        )

                        // One click flips the in-memory state and saves it. The toast reads the
                        // value after the flip, and the SideEffect above applies it to the window
                        // in the next composition.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = if (keepScreenOn.value) "📱 Bildschirm-Wach ausschalten" else "📱 Bildschirm immer wach",
                                    color = TextPrimary
                                )
                            },
                            onClick = {
                                showMoreMenu.value = false
                                keepScreenOn.value = !keepScreenOn.value
                                context.getSharedPreferences("pilz_prefs", Context.MODE_PRIVATE).edit().putBoolean("keep_screen_on", keepScreenOn.value).apply()
                                Toast.makeText(
                                    context,
                                    if (keepScreenOn.value) "📱 Bildschirm bleibt aktiv" else "Bildschirm-Wach deaktiviert",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        )

                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = ForestSurfaceVariant
                        )

                        // 1. Create Backup Option
                        DropdownMenuItem(
                            text = { Text("💾 Backup erstellen", color = TextPrimary) },
                            onClick = {
                                showMoreMenu.value = false
                                val sdfDate = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault())
                                val dateStr = sdfDate.format(Date())
                                createBackupLauncher.launch("PilzTracker_Backup_$dateStr.zip")
                            }
                        )

                        // 2. Restore Backup Option
                        DropdownMenuItem(
                            text = { Text("📂 Backup wiederherstellen", color = TextPrimary) },
                            onClick = {
                                showMoreMenu.value = false
                                restoreBackupLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
                            }
                        )

                        // The demo items below never both appear. Removal is shown whenever demo
                        // data is present. Loading is shown only when there is no demo data and
                        // the spot list is empty.
                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = ForestSurfaceVariant
                        )

                        // Toggle Demo map spots
                        if (MushroomRepository.isDemoDataPresent()) {
                            DropdownMenuItem(
                                text = { Text("🧹 Demo-Fundstellen entfernen", color = TextPrimary) },
                                onClick = {
                                    showMoreMenu.value = false
                                    MushroomRepository.clearDemoSpots()
                                    Toast.makeText(context, "🧹 Demo-Fundstellen wurden entfernt.", Toast.LENGTH_SHORT).show()
                                }
                            )
                        } else {
                            // Only show "Load Demo Spots" if empty
                            if (allSpots.isEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("✨ Demo-Fundstellen laden", color = TextPrimary) },
                                    onClick = {
                                        showMoreMenu.value = false
                                        MushroomRepository.loadDemoSpots()
                                        Toast.makeText(context, "✨ Demo-Fundstellen geladen.", Toast.LENGTH_SHORT).show()
                                    }
                                )
                            }
                        }

                        // Delete all button only if there are spots
                        if (allSpots.isNotEmpty()) {
                            // This item only opens the confirmation dialog at the end of the
                            // scaffold, where the spots are actually cleared.
                            DropdownMenuItem(
                                text = { Text("🗑️ Alle Fundstellen löschen", color = TextPrimary) },
                                onClick = {
                                    showMoreMenu.value = false
                                    showDeleteAll.value = true
                                }
                            )
                        }

                        HorizontalDivider(
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = ForestSurfaceVariant
                        )

                        // Help opens its dialog, and that dialog can also reopen onboarding
                        // through its second callback, wired below.
                        DropdownMenuItem(
                            text = { Text("❓ Hilfe & Anleitung", color = TextPrimary) },
                            onClick = {
                                showMoreMenu.value = false
                                showHelp.value = true
                            }
                        )

                        // Opens AboutDialog, which gets only a close callback.
                        DropdownMenuItem(
                            text = { Text("ℹ️ Über PilzTracker", color = TextPrimary) },
                            onClick = {
                                showMoreMenu.value = false
                                showAbout.value = true
                            }
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        floatingActionButton = {
            Column(horizontalAlignment = Alignment.End) {
                // The main shortcut for recording a find: it sets the same flag as the toolbar's
                // add button.
                FloatingActionButton(
                    onClick = { showAddSpot.value = true },
                    shape = CircleShape,
                    containerColor = GoldenAmber,
                    contentColor = Color.Black
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Add")
                }
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Filter bar overlay
            FilterBar(
                searchQuery = searchQuery,
                onSearchQueryChange = { searchQuery = it },
                selectedYear = filterYear.value,
                onYearSelected = { filterYear.value = it },
                availableYears = availableYears,
                selectedSpecies = filterSpecies,
                onSpeciesSelected = { filterSpecies = it },
                availableSpecies = discoveredSpecies,
                selectedEdibility = filterEdibility,
                onEdibilitySelected = { filterEdibility = it },
                matchCount = filteredSpots.size,
                isMapView = showMapView.value,
                onToggleView = { showMapView.value = !showMapView.value },
                onOpenRadar = { showSproutRadar.value = true },
                modifier = Modifier.zIndex(10f)
            )

            // Map or list view
            Box(modifier = Modifier.weight(1f)) {
                // Both views get filteredSpots, not allSpots, so the filter bar affects map and
                // list alike. Selecting a spot in either one opens the detail sheet.
                if (showMapView.value) {
                    MushroomMapView(
                        spots = filteredSpots,
                        userLocation = userLocation,
                        deviceHeading = deviceHeading,
                        onSpotSelected = { selectedSpot.value = it }
                    )
                } else {
                    // Only the list can start navigation directly. From the map, the compass is
                    // reached through the detail sheet.
                    MushroomListView(
                        spots = filteredSpots,
                        userLocation = userLocation,
                        onSpotSelect = { selectedSpot.value = it },
                        onNavigateSpot = { navigatingToSpot = it }
                    )
                }
            }

            // Ad banner at the bottom of the screen
            AdBannerView(
                isProMode = isProMode.value,
                onUpgradeToPro = {
                    isProMode.value = true
                    AdMobConfig.setProMode(context, true)
                    Toast.makeText(context, "👑 Pro-Modus aktiviert (Werbung ausgeblendet)", Toast.LENGTH_SHORT).show()
                }
            )
        }

        // The overlays from here on are drawn after the column in the scaffold content, so they
        // lie above the map or list. Each flag is checked on its own, so if several are true, all
        // of them are drawn.
        selectedSpot.value?.let { spot ->
            SpotDetailSheet(
                spot,
                { target ->
                    selectedSpot.value = null
                    // The selection is cleared before the compass opens, so returning with onBack
                    // does not bring the sheet back.
                    navigatingToSpot = target
                },
                { selectedSpot.value = null },
                { spotId ->
                    MushroomRepository.deleteSpot(spotId)
                    // The deletion is written to disk at once, before the sheet closes and the
                    // toast appears.
                    MushroomRepository.saveToDisk(context)
                    selectedSpot.value = null
                    Toast.makeText(context, "Fundstelle gelöscht.", Toast.LENGTH_SHORT).show()
                }
            )
        }

        if (showAddSpot.value) {
            // Its callbacks are, in order, cancel and save. Cancel only clears the flag.
            AddSpotDialog(
                userLocation,
                { showAddSpot.value = false },
                { newSpot ->
                    MushroomRepository.addSpot(newSpot, context)
                    // The new spot is saved to disk straight after addSpot, before the dialog
                    // closes.
                    MushroomRepository.saveToDisk(context)
                    showAddSpot.value = false
                    // Selecting the new spot opens its detail sheet in place of the dialog that
                    // just closed.
                    selectedSpot.value = newSpot
                    Toast.makeText(context, "Fundstelle gespeichert: ${newSpot.name}", Toast.LENGTH_SHORT).show()
                }
            )
        }

        if (showBatchImport.value) {
            // Its third callback only writes the repository to disk. Closing is handled by the
            // second.
            BatchImportDialog(
                userLocation,
                { showBatchImport.value = false },
                { MushroomRepository.saveToDisk(context) }
            )
        }

        if (showHelp.value) {
            // The second callback turns the onboarding flag back on. Onboarding is then drawn on
            // top of help, since it comes later in this block.
            HelpDialog(
                { showHelp.value = false },
                { showOnboarding.value = true }
            )
        }

        if (showAbout.value) {
            AboutDialog({ showAbout.value = false })
        }

        if (showOnboarding.value) {
            // Closing only clears the in-memory flag, so at the next start the preference alone
            // decides whether it shows again.
            OnboardingDialog({ showOnboarding.value = false })
        }

        if (showFeedback.value) {
            // Feedback can be opened from the toolbar or the menu, and both lead here.
            FeedbackDialog({ showFeedback.value = false })
        }

        if (showTutorial.value) {
            // Shown at the first start, and on demand from the App-Tour menu item.
            AppTutorialSpotlight({ showTutorial.value = false })
        }

        if (showAiSettings.value) {
            // Drawn while the flag is set, and cleared through its only callback.
            AiSettingsDialog({ showAiSettings.value = false })
        }

        if (showSproutRadar.value) {
            // The predictions are computed again only when allSpots changes while the sheet is
            // open. Closing the sheet removes the remembered result, so it is computed fresh the
            // next time the sheet opens. The recent weather comes from the user location, else
            // from each spot's own place.
            val predictions by produceState(emptyList<SproutPredictionResult>(), allSpots) {
                // With a location, one weather fetch serves every spot and evaluateAllSpots's
                // result is used as it is. Without one, each spot fetches its own weather and the
                // results are sorted here by totalScorePercent, highest first; scores of 80, 35
                // and 62 become 80, 62, 35. Until the block finishes, the sheet shows the empty
                // initial list.
                value = userLocation?.let { (lat, lon) -> SproutPredictor.evaluateAllSpots(allSpots, WeatherService.fetchRecentWeather(lat, lon)) }
                    ?: allSpots.map { SproutPredictor.evaluateSpot(it, WeatherService.fetchRecentWeather(it.latitude, it.longitude)) }
                        .sortedByDescending { it.score.totalScorePercent }
            }
            // The callbacks are close, then navigate. Navigating closes the sheet first and then
            // opens the compass for the chosen spot.
            SproutRadarSheet(
                predictions,
                { showSproutRadar.value = false },
                { spot ->
                    showSproutRadar.value = false
                    // Same order as in the detail sheet: close the overlay, then hand the spot to
                    // the compass.
                    navigatingToSpot = spot
                }
            )
        }

        if (showDeleteAll.value) {
            // The message shows allSpots.size as it was when the dialog was drawn. Confirming
            // clears every spot and closes the dialog. Cancelling or tapping outside only closes
            // it.
            AlertDialog(
                onDismissRequest = { showDeleteAll.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        MushroomRepository.clearAllSpots()
                        showDeleteAll.value = false
                        Toast.makeText(context, "🗑️ Alle Fundstellen wurden gelöscht.", Toast.LENGTH_SHORT).show()
                    }) {
                        Text("Löschen")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDeleteAll.value = false }) {
                        Text("Abbrechen")
                    }
                },
                title = { Text("Alle Fundstellen löschen?") },
                text = {
                    Text(
                        "Möchtest du wirklich alle ${allSpots.size} Fundstellen unwiderruflich von diesem Gerät entfernen?",
                        color = TextSecondary
                    )
                },
                containerColor = ForestSurface
            )
        }
    }
}
