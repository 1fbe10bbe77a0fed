/*
 * Keeps the app's list of mushroom find spots in memory as a StateFlow and mirrors it to
 * spots.json in the app's files directory. The list starts as a built-in set of demo spots.
 * loadFromDisk replaces that list from the file, or seeds the file with the demo spots when the
 * file does not exist. Every mutating method builds a new list, assigns it to the flow so
 * collectors see the change, and then writes the whole list back through autoSave, which only
 * writes once some call has supplied a Context. Queries such as filterSpots, findDuplicateSpot and
 * getDiscoveredSpecies read the current snapshot without changing it.
 */
package com.quaderia.pilztracker.data

import android.content.Context
import com.quaderia.pilztracker.model.Edibility
import com.quaderia.pilztracker.model.MushroomCategory
import com.quaderia.pilztracker.model.MushroomSpot
import com.quaderia.pilztracker.model.WeatherSummary
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single process-wide instance, so every caller reads and mutates the same list and the same
 * file.
 */
object MushroomRepository {

    /**
     * Application context recorded by init, loadFromDisk, saveToDisk and the methods with an
     * optional Context parameter; while it is still null, autoSave writes nothing and mutations
     * stay in memory only. The application context is stored instead of the passed one, so no
     * Activity is held by this object.
     */
    @Volatile
    private var appContext: Context? = null

    // Demo spots; their ids start with "spot-"
    private val initialSpots = listOf(
        // Steinpilz
        MushroomSpot(
            id = "spot-steinpilz-2026",
            name = "Pracht-Steinpilze am Fichtenhang",
            scientificName = "Boletus edulis",
            category = MushroomCategory.STEINPILZ,
            latitude = 51.1684,
            longitude = 10.4521,
            altitudeMeters = 442.0,
            year = 2026,
            dateFormatted = "14.09.2026",
            timeFormatted = "10:15",
            quantityFound = 5,
            habitat = "Moosiger Nordhang, 30m oberhalb des Forstwegs unter 80-jährigen Fichten.",
            notes = "Feste Hüte, absolut madenfrei. Standort war feucht durch Morgennebel.",
            weather = WeatherSummary(4.2, 28.6, 42.1, 15.8, 41),
            ratingStars = 5
        ),
        // Pfifferling
        MushroomSpot(
            id = "spot-pfifferling-2026",
            name = "Goldenes Pfifferling-Nest",
            scientificName = "Cantharellus cibarius",
            category = MushroomCategory.PFIFFERLING,
            latitude = 51.1712,
            longitude = 10.4489,
            altitudeMeters = 415.0,
            year = 2026,
            dateFormatted = "02.09.2026",
            timeFormatted = "14:30",
            quantityFound = 28,
            habitat = "Steiler Buchen-Mischwaldhang mit dickem Moospolster und freiliegenden Wurzeln.",
            notes = "Sehr dichter Teppich in Hexenring-Formation. Ideal nach ausgiebigem Landregen.",
            weather = WeatherSummary(0.5, 34.0, 55.2, 17.1, 46),
            ratingStars = 5
        ),
        // Marone
        MushroomSpot(
            id = "spot-marone-2025",
            name = "Maronen-Plantage am Holzabfuhrweg",
            scientificName = "Imleria badia",
            category = MushroomCategory.MARONE,
            latitude = 51.1648,
            longitude = 10.4587,
            altitudeMeters = 398.0,
            year = 2025,
            dateFormatted = "18.10.2025",
            timeFormatted = "11:45",
            quantityFound = 14,
            habitat = "Dichter Nadelstreuteppich, saurer Heideboden nahe Lichtung.",
            notes = "Herrlich braune Kappen, blauen bei Druck typisch an den Röhren.",
            weather = WeatherSummary(8.1, 21.4, 31.0, 12.3, 37),
            ratingStars = 4
        ),
        // Parasol
        MushroomSpot(
            id = "spot-parasol-2024",
            name = "Riesen-Parasol Waldwiese",
            scientificName = "Macrolepiota procera",
            category = MushroomCategory.PARASOL,
            latitude = 51.1735,
            longitude = 10.4612,
            altitudeMeters = 375.0,
            year = 2024,
            dateFormatted = "22.09.2024",
            timeFormatted = "16:00",
            quantityFound = 3,
            habitat = "Grasiger Waldrand mit Südsonne, Übergang zur Streuobstwiese.",
            notes = "Hutdurchmesser fast 30 cm! Wie Schnitzel in Butter gebraten.",
            weather = WeatherSummary(0.0, 18.2, 24.5, 19.5, 29),
            ratingStars = 5
        ),
        // Krause Glucke
        MushroomSpot(
            id = "spot-glucke-2024",
            name = "Krause Glucke an Ur-Kiefer",
            scientificName = "Sparassis crispa",
            category = MushroomCategory.KRAUSE_GLUCKE,
            latitude = 51.1601,
            longitude = 10.4435,
            altitudeMeters = 460.0,
            year = 2024,
            dateFormatted = "05.10.2024",
            timeFormatted = "09:50",
            quantityFound = 1,
            habitat = "Direkt am Stammfuß einer über 100 Jahre alten Waldkiefer.",
            notes = "1.8 kg schwerer 'Badeschwamm'. Ausgezeichnetes nussiges Aroma.",
            weather = WeatherSummary(12.0, 36.4, 48.0, 13.8, 43),
            ratingStars = 5
        ),
        // Fliegenpilz
        MushroomSpot(
            id = "spot-fliegenpilz-2025",
            name = "Fliegenpilz-Zeiger am Birkenhain",
            scientificName = "Amanita muscaria",
            category = MushroomCategory.FLIEGENPILZ,
            latitude = 51.1698,
            longitude = 10.4556,
            altitudeMeters = 425.0,
            year = 2025,
            dateFormatted = "29.09.2025",
            timeFormatted = "13:20",
            quantityFound = 6,
            habitat = "Birken- und Fichtenbestand auf moosigem Grund.",
            notes = "Achtung: GIFTIG! Dient als verlässlicher Indikator: Wo Fliegenpilze stehen, wachsen oft 30m weiter Steinpilze.",
            weather = WeatherSummary(3.5, 29.0, 38.5, 16.0, 39),
            ratingStars = 3
        ),
        // Hexenröhrling
        MushroomSpot(
            id = "spot-hexenroehrling-2026",
            name = "Flockenstieliger Hexenröhrling",
            scientificName = "Neoboletus luridiformis",
            category = MushroomCategory.HEXENROEHRling,
            latitude = 51.1623,
            longitude = 10.4502,
            altitudeMeters = 435.0,
            year = 2026,
            dateFormatted = "11.08.2026",
            timeFormatted = "15:40",
            quantityFound = 4,
            habitat = "Eichen-Mischwald mit saurem Buntsandstein-Boden.",
            notes = "Blaut bei Anschnitt intensiv dunkelblau. Gekocht ein Spitzen-Speisepilz!",
            weather = WeatherSummary(15.0, 24.0, 45.0, 21.2, 35),
            ratingStars = 4
        )
    )

    /**
     * Holds the live list; every write replaces the whole list. StateFlow skips a value equal to
     * the current one, so assigning an equal list emits nothing to collectors.
     */
    private val _spots = MutableStateFlow<List<MushroomSpot>>(initialSpots)
    /**
     * Read-only view for observers; only this object assigns new values.
     */
    val spots: StateFlow<List<MushroomSpot>> = _spots.asStateFlow()

    /**
     * Returns the current snapshot; this object never modifies a list after assigning it, so later
     * changes arrive as a new list instead.
     */
    fun getAllSpots(): List<MushroomSpot> = _spots.value

    /**
     * Call at startup before relying on persistence: it records the context so later autoSave
     * calls can write, then reads spots.json.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        loadFromDisk(context)
    }

    /**
     * Swaps in a complete list and persists it; a passed context also enables saving when none was
     * recorded yet.
     */
    fun replaceAllSpots(newSpots: List<MushroomSpot>, context: Context? = null) {
        context?.let { appContext = it.applicationContext }
        _spots.value = newSpots
        autoSave()
    }

    /**
     * No-op until a context is known; write errors are swallowed inside saveToDisk.
     */
    private fun autoSave() {
        appContext?.let { saveToDisk(it) }
    }

    /**
     * Has three outcomes: no file seeds the demo spots and writes them; a blank file changes
     * nothing; a JSON array is fully parsed before being assigned, so one bad entry aborts the
     * whole load and keeps the previous list.
     */
    fun loadFromDisk(context: Context) {
        appContext = context.applicationContext
        try {
            val file = File(context.filesDir, "spots.json")
            // A missing file means nothing was saved yet. The demo spots are written so that later
            // launches read them from disk, and clearing them afterwards is not undone on restart.
            if (!file.exists()) {
                // Initial setup
                _spots.value = initialSpots
                saveToDisk(context)
                return
            }
            // Trimmed so that whitespace before the opening bracket still passes the array check
            // below.
            val content = file.readText(Charsets.UTF_8).trim()
            // A blank file leaves the list untouched and stays as it is until the next mutation
            // rewrites it.
            if (content.isNotBlank()) {
                // Only a top-level JSON array is parsed; any other non-blank content leaves the
                // current in-memory list unchanged and is moved to spots.json.bak, because the
                // next save rewrites spots.json.
                if (content.startsWith("[")) {
                    val jsonArray = JSONArray(content)
                    val list = mutableListOf<MushroomSpot>()
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        // Unknown category names fall back to a lookup by the spot's name
                        val catStr = obj.optString("category", "")
                        // valueOf throws for an unknown name and for the empty default used when
                        // the key is absent. Such entries go to findByName with the spot's name,
                        // or with "Steinpilz" when the name is missing too.
                        val catEnum = try {
                            MushroomCategory.valueOf(catStr)
                        } catch (e: Exception) {
                            val legacyName = obj.optString("name", "Steinpilz")
                            MushroomCategory.findByName(legacyName)
                        }
                        // A missing weather object gives 0 mm for all three rain values, 16 °C and
                        // 40 % soil moisture; keys missing inside the object take the same
                        // defaults one by one.
                        val weatherJson = obj.optJSONObject("weather")
                        val summary = if (weatherJson != null) {
                            WeatherSummary(
                                weatherJson.optDouble("rainDayOfFindMm", 0.0),
                                weatherJson.optDouble("rain3DaysPriorMm", 0.0),
                                weatherJson.optDouble("rain7DaysPriorMm", 0.0),
                                weatherJson.optDouble("avgTempCelsius", 16.0),
                                weatherJson.optInt("soilMoisturePercent", 40)
                            )
                        } else WeatherSummary(0.0, 0.0, 0.0, 16.0, 40)

                        // optString without a fallback returns an empty string for an absent key;
                        // takeIf turns that, and any blank value, into null. This matches
                        // saveToDisk, which omits these keys when they are null.
                        val customSpeciesName = obj.optString("customSpeciesName").takeIf { it.isNotBlank() }
                        val customEdibleStr = obj.optString("customEdibility").takeIf { it.isNotBlank() }
                        // An unrecognised edibility name becomes null instead of failing the whole
                        // load.
                        val customEdibleEnum = customEdibleStr?.let {
                            try { Edibility.valueOf(it) } catch (ignore: Exception) { null }
                        }
                        val customEmoji = obj.optString("customEmoji").takeIf { it.isNotBlank() }

                        // has() separates an absent key, which gives null, from a stored value; a
                        // stored value that cannot be read as a number yields NaN, not null.
                        val idealTempMin = if (obj.has("idealTempMin")) obj.optDouble("idealTempMin") else null
                        val idealTempOpt = if (obj.has("idealTempOpt")) obj.optDouble("idealTempOpt") else null
                        val idealTempMax = if (obj.has("idealTempMax")) obj.optDouble("idealTempMax") else null
                        val minRainMm = if (obj.has("minRainMm")) obj.optDouble("minRainMm") else null
                        val idealRainMm = if (obj.has("idealRainMm")) obj.optDouble("idealRainMm") else null
                        val customGrowthRecipe = obj.optString("customGrowthRecipe").takeIf { it.isNotBlank() }

                        // Required fields are read with get* and throw on a missing key, which
                        // sends control to the catch below and discards every entry parsed so far.
                        // scientificName alone falls back to the category's scientific name, and
                        // ratingStars defaults to 5.
                        list.add(
                            MushroomSpot(
                                id = obj.getString("id"),
                                name = obj.getString("name"),
                                scientificName = obj.optString("scientificName", catEnum.scientificName),
                                category = catEnum,
                                latitude = obj.getDouble("latitude"),
                                longitude = obj.getDouble("longitude"),
                                altitudeMeters = obj.getDouble("altitudeMeters"),
                                year = obj.getInt("year"),
                                dateFormatted = obj.getString("dateFormatted"),
                                timeFormatted = obj.getString("timeFormatted"),
                                quantityFound = obj.getInt("quantityFound"),
                                habitat = obj.getString("habitat"),
                                notes = obj.getString("notes"),
                                weather = summary,
                                photoUri = obj.optString("photoUri").takeIf { it.isNotBlank() },
                                ratingStars = obj.optInt("ratingStars", 5),
                                customSpeciesName = customSpeciesName,
                                customEdibility = customEdibleEnum,
                                customEmoji = customEmoji,
                                idealTempMin = idealTempMin,
                                idealTempOpt = idealTempOpt,
                                idealTempMax = idealTempMax,
                                minRainMm = minRainMm,
                                idealRainMm = idealRainMm,
                                customGrowthRecipe = customGrowthRecipe
                            )
                        )
                    }
                    // Assigned only after every entry has parsed, so observers never see a
                    // half-loaded list.
                    _spots.value = list
                } else error("spots.json holds no JSON array")
            }
        } catch (e: Exception) {
            // Read and parse errors are swallowed; the in-memory list stays as it was, and the
            // unreadable file is moved to spots.json.bak before the next save rewrites it.
            e.printStackTrace()
            File(context.filesDir, "spots.json").renameTo(File(context.filesDir, "spots.json.bak"))
        }
    }

    /**
     * Serialises the whole current list as a JSON array indented by 2 spaces and overwrites
     * spots.json. Any failure is only printed, so callers get no signal. It also records the
     * context, so later autoSave calls can write.
     */
    fun saveToDisk(context: Context) {
        appContext = context.applicationContext
        try {
            val file = File(context.filesDir, "spots.json")
            val jsonArray = JSONArray()
            for (spot in _spots.value) {
                val obj = JSONObject()
                obj.put("id", spot.id)
                obj.put("name", spot.name)
                obj.put("scientificName", spot.scientificName)
                // The enum constant name, which loadFromDisk reads back with valueOf.
                obj.put("category", spot.category.name)
                obj.put("latitude", spot.latitude)
                obj.put("longitude", spot.longitude)
                obj.put("altitudeMeters", spot.altitudeMeters)
                obj.put("year", spot.year)
                obj.put("dateFormatted", spot.dateFormatted)
                obj.put("timeFormatted", spot.timeFormatted)
                obj.put("quantityFound", spot.quantityFound)
                obj.put("habitat", spot.habitat)
                obj.put("notes", spot.notes)
                // Written even when null, as an empty string, which the loader maps back to null.
                obj.put("photoUri", spot.photoUri ?: "")
                obj.put("ratingStars", spot.ratingStars)

                // Optional fields are left out when null, so the loader's has() and blank checks
                // restore them as null.
                if (spot.customSpeciesName != null) obj.put("customSpeciesName", spot.customSpeciesName)
                if (spot.customEdibility != null) obj.put("customEdibility", spot.customEdibility.name)
                if (spot.customEmoji != null) obj.put("customEmoji", spot.customEmoji)

                if (spot.idealTempMin != null) obj.put("idealTempMin", spot.idealTempMin)
                if (spot.idealTempOpt != null) obj.put("idealTempOpt", spot.idealTempOpt)
                if (spot.idealTempMax != null) obj.put("idealTempMax", spot.idealTempMax)
                if (spot.minRainMm != null) obj.put("minRainMm", spot.minRainMm)
                if (spot.idealRainMm != null) obj.put("idealRainMm", spot.idealRainMm)
                if (spot.customGrowthRecipe != null) obj.put("customGrowthRecipe", spot.customGrowthRecipe)

                // Weather is nested under one key; these field names must match the ones
                // loadFromDisk reads.
                val weatherObj = JSONObject()
                weatherObj.put("rainDayOfFindMm", spot.weather.rainDayOfFindMm)
                weatherObj.put("rain3DaysPriorMm", spot.weather.rain3DaysPriorMm)
                weatherObj.put("rain7DaysPriorMm", spot.weather.rain7DaysPriorMm)
                weatherObj.put("avgTempCelsius", spot.weather.avgTempCelsius)
                weatherObj.put("soilMoisturePercent", spot.weather.soilMoisturePercent)
                obj.put("weather", weatherObj)

                jsonArray.put(obj)
            }
            file.writeText(jsonArray.toString(2), Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Demo spots are told apart only by the "spot-" id prefix. Any other spot whose id starts with
     * it also counts as demo data here and in clearDemoSpots.
     */
    fun isDemoDataPresent(): Boolean {
        return _spots.value.any { it.id.startsWith("spot-") }
    }

    /**
     * Drops the demo spots and persists the result, so they do not return on the next load.
     */
    fun clearDemoSpots() {
        _spots.value = _spots.value.filterNot { it.id.startsWith("spot-") }
        autoSave()
    }

    /**
     * Adds back only those demo spots whose ids are missing, after the existing entries, so
     * repeated calls never duplicate them. When all of them are present, an equal list is assigned
     * and saved again.
     */
    fun loadDemoSpots() {
        val existingIds = _spots.value.map { it.id }.toSet()
        val missingDemos = initialSpots.filter { it.id !in existingIds }
        _spots.value = _spots.value + missingDemos
        autoSave()
    }

    /**
     * Persists an empty array, so the next loadFromDisk finds the file and does not reseed the
     * demo spots.
     */
    fun clearAllSpots() {
        _spots.value = emptyList()
        autoSave()
    }

    /**
     * Prepends, so the newest spot comes first and is checked first by findDuplicateSpot; the id
     * is not compared with existing ones.
     */
    fun addSpot(spot: MushroomSpot, context: Context? = null) {
        context?.let { appContext = it.applicationContext }
        _spots.value = listOf(spot) + _spots.value
        autoSave()
    }

    /**
     * Keeps the batch's own order and places all of it before the existing spots; no duplicate
     * check is made here.
     */
    fun addSpotsBatch(newSpots: List<MushroomSpot>, context: Context? = null) {
        context?.let { appContext = it.applicationContext }
        _spots.value = newSpots + _spots.value
        autoSave()
    }

    /**
     * Removes every spot with this id. An unknown id leaves an equal list and still triggers a
     * save.
     */
    fun deleteSpot(id: String) {
        _spots.value = _spots.value.filter { it.id != id }
        autoSave()
    }

    /**
     * Checks whether an imported spot already exists.
     * Matches by photo file name, by same date & time within 30 meters,
     * or by same date within 8 meters.
     */
    fun findDuplicateSpot(
        dateFormatted: String?,
        timeFormatted: String?,
        latitude: Double,
        longitude: Double,
        photoFileName: String? = null
    ): MushroomSpot? {
        // Returns the first spot in list order that matches, or null. Example: a spot 20 m away
        // with the same date and time matches the second rule; with the same date but a different
        // time, it must be under 8 m away.
        return _spots.value.find { spot ->
            val matchByFile = photoFileName != null && spot.photoUri != null && File(spot.photoUri).name.equals(photoFileName, ignoreCase = true)
            // Date and time must both be non-blank and equal. A null or blank time disables this
            // rule and leaves only the file-name and 8 m rules.
            val dateTimeMatch = !dateFormatted.isNullOrBlank() && spot.dateFormatted == dateFormatted && !timeFormatted.isNullOrBlank() && spot.timeFormatted == timeFormatted
            val distance = calculateRoughDistanceMeters(latitude, longitude, spot.latitude, spot.longitude)
            matchByFile || (dateTimeMatch && distance < 30.0) || (distance < 8.0 && spot.dateFormatted == dateFormatted)
        }
    }

    /**
     * Flat approximation: a degree of latitude is taken as 111320 m, and a degree of longitude is
     * further scaled by the cosine of the mean latitude. Example with the Steinpilz and
     * Pfifferling demo spots: dLat = 0.0028 × 111320 ≈ 311.7 m; cos(51.17°) ≈ 0.627, so dLon =
     * −0.0032 × 69800 ≈ −223.4 m; the result is √(311.7² + 223.4²) ≈ 383.5 m.
     */
    internal fun calculateRoughDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val metersPerDegree = 111320.0 // meters per degree latitude
        val dLat = (lat2 - lat1) * metersPerDegree
        val dLon = (lon2 - lon1) * (Math.cos(Math.toRadians((lat1 + lat2) / 2.0)) * metersPerDegree)
        return Math.sqrt(dLat * dLat + dLon * dLon)
    }

    /**
     * Null when no spot has this id; with duplicate ids, the first in list order wins.
     */
    fun getSpotById(id: String): MushroomSpot? = _spots.value.find { it.id == id }

    /**
     * Distinct years, newest first; empty when there are no spots.
     */
    fun getAvailableYears(): List<Int> {
        return _spots.value.map { it.year }.distinct().sortedDescending()
    }

    /**
     * Filters spots based on given criteria.
     */
    fun filterSpots(
        yearFilter: String?,
        categoryFilter: MushroomCategory?,
        speciesFilter: String? = null,
        edibilityFilter: Edibility?,
        searchQuery: String
    ): List<MushroomSpot> {
        // All five conditions must hold; null filters and a blank query match everything.
        return _spots.value.filter { spot ->
            val matchesYear = yearFilter == null || yearFilter == "Alle" || spot.year.toString() == yearFilter
            val matchesCategory = categoryFilter == null || spot.category == categoryFilter
            // A spot passes if any of five names equals the filter, ignoring case.
            // substringBefore(" (") drops a trailing parenthesised part, so "A (B)" also matches
            // "A", and it returns the whole string when there is no such part.
            val matchesSpecies = speciesFilter == null ||
                spot.displaySpeciesName.equals(speciesFilter, ignoreCase = true) ||
                spot.displaySpeciesName.substringBefore(" (").equals(speciesFilter, ignoreCase = true) ||
                spot.name.equals(speciesFilter, ignoreCase = true) ||
                spot.category.name.equals(speciesFilter, ignoreCase = true) ||
                spot.category.germanName.substringBefore(" (").equals(speciesFilter, ignoreCase = true)
            
            val matchesEdibility = edibilityFilter == null || spot.displayEdibility == edibilityFilter
            
            // Case-insensitive substring search over six text fields; any single hit is enough.
            val matchesSearch = searchQuery.isBlank() || 
                    spot.name.contains(searchQuery, ignoreCase = true) || 
                    spot.displaySpeciesName.contains(searchQuery, ignoreCase = true) ||
                    spot.displayScientificName.contains(searchQuery, ignoreCase = true) ||
                    spot.category.germanName.contains(searchQuery, ignoreCase = true) ||
                    spot.notes.contains(searchQuery, ignoreCase = true) ||
                    spot.habitat.contains(searchQuery, ignoreCase = true)

            matchesYear && matchesCategory && matchesSpecies && matchesEdibility && matchesSearch
        }
    }

    /**
     * Retrieves unique found species between all spots.
     */
    fun getDiscoveredSpecies(): List<DiscoveredSpecies> {
        // Builds one entry per spot, then keeps the first spot for each case-insensitive name, so
        // list order decides whose details win when names collide. sortedBy then uses String
        // order, which compares char codes: "Z" sorts before "a", and umlauts sort after "z".
        return _spots.value.map { spot ->
            DiscoveredSpecies(
                name = spot.displaySpeciesName.substringBefore(" ("),
                scientificName = spot.displayScientificName,
                category = spot.category,
                edibility = spot.displayEdibility,
                iconEmoji = spot.displayEmoji,
                colorHex = spot.category.colorHex
            )
        }.distinctBy { it.name.lowercase() }
         .sortedBy { it.name }
    }
}
