/*
 * Catalogues the mushroom kinds the app knows, each with German and scientific names, an Edibility
 * rating, a display color and emoji, and German habitat and rain-condition texts. findByName maps
 * free user text to one entry. It first scans the entries in declaration order against their enum,
 * German and scientific names. It then falls back to a fixed keyword table and returns SONSTIGER
 * when nothing matches, so callers always get a non-null category.
 */
package com.quaderia.pilztracker.model

/**
 * Every constant supplies all seven properties. colorHex is written as 0xAARRGGBB with full alpha,
 * and rainRecipe is display text that this enum never parses.
 */
enum class MushroomCategory(
    val germanName: String,
    val scientificName: String,
    val edibility: Edibility,
    val colorHex: Long,
    val iconEmoji: String,
    val typicalHabitat: String,
    val rainRecipe: String
) {
    /**
     * Declaration order matters: findByName scans values() top to bottom and returns the first
     * hit, so a broad query such as "pilz" resolves to STEINPILZ because its German name is
     * checked first.
     */
    STEINPILZ(
        germanName = "Steinpilz (Herrenpilz)",
        scientificName = "Boletus edulis",
        edibility = Edibility.CHOICE_EDIBLE,
        colorHex = 0xFF8D5B2C,
        iconEmoji = "👑",
        typicalHabitat = "Moosiger Fichten- & Buchenmischwald, saure Böden",
        rainRecipe = "25–40 mm Regen + 4 Tage feucht-warme Ruhe (14–18°C)"
    ),
    PFIFFERLING(
        germanName = "Echter Pfifferling (Eierschwamm)",
        scientificName = "Cantharellus cibarius",
        edibility = Edibility.CHOICE_EDIBLE,
        colorHex = 0xFFE09F3E,
        iconEmoji = "🟡",
        typicalHabitat = "Moosige Nordhänge unter alten Buchen und Kiefern",
        rainRecipe = "Langanhaltender Landregen (>30 mm), benötigt konstante Feuchte"
    ),
    MARONE(
        germanName = "Maronen-Röhrling",
        scientificName = "Imleria badia",
        edibility = Edibility.EDIBLE,
        colorHex = 0xFF6F4E37,
        iconEmoji = "🌰",
        typicalHabitat = "Nadelwald, Fichtenstreu, saure Standorte",
        rainRecipe = "20–30 mm Regen, reagiert schnell bereits nach 3 Tagen"
    ),
    PARASOL(
        germanName = "Gemeiner Riesenschirmling (Parasol)",
        scientificName = "Macrolepiota procera",
        edibility = Edibility.CHOICE_EDIBLE,
        colorHex = 0xFF9C826B,
        iconEmoji = "⛱️",
        typicalHabitat = "Sonnige Waldränder, Lichtungen, grasige Böden",
        rainRecipe = "15–25 mm Regen, benötigt wärmere Tagestemperaturen (>18°C)"
    ),
    HEXENROEHRling(
        germanName = "Flockenstieliger Hexenröhrling",
        scientificName = "Neoboletus luridiformis",
        edibility = Edibility.EDIBLE,
        colorHex = 0xFF9E2A2B,
        iconEmoji = "🧙‍♂️",
        typicalHabitat = "Mischwald auf sauren Böden, oft schon ab Frühsommer",
        rainRecipe = "Frühfruchtend, benötigt 20 mm Niederschlag"
    ),
    BIRKENPILZ(
        germanName = "Gemeiner Birkenpilz",
        scientificName = "Leccinum scabrum",
        edibility = Edibility.EDIBLE,
        colorHex = 0xFF5C677D,
        iconEmoji = "🌳",
        typicalHabitat = "Ausschließlich bei Birken, moorige Grasränder",
        rainRecipe = "15–30 mm Regen im Wurzelbereich der Wirtsbirke"
    ),
    KRAUSE_GLUCKE(
        germanName = "Krause Glucke (Fette Henne)",
        scientificName = "Sparassis crispa",
        edibility = Edibility.CHOICE_EDIBLE,
        colorHex = 0xFFD4A373,
        iconEmoji = "🧽",
        typicalHabitat = "Am Fuß alter Waldkiefern, Sandboden",
        rainRecipe = "Tiefe Durchfeuchtung des Kiefernstumpfs (>35 mm)"
    ),
    FLIEGENPILZ(
        germanName = "Gemeiner Fliegenpilz",
        scientificName = "Amanita muscaria",
        edibility = Edibility.POISONOUS,
        colorHex = 0xFFC1121F,
        iconEmoji = "🍄",
        typicalHabitat = "Symbiose mit Birke & Fichte (Guter Steinpilz-Indikator!)",
        rainRecipe = "30 mm Regen – warnt & zeigt Aktivität des Myzels an"
    ),
    ROTKAPPE(
        germanName = "Rotkappe (Espen- / Laubwald-Rotkappe)",
        scientificName = "Leccinum aurantiacum",
        edibility = Edibility.EDIBLE,
        colorHex = 0xFFB33927,
        iconEmoji = "🧢",
        typicalHabitat = "Laub- & Espenwälder, oft bei Zitterpappeln und Birken",
        rainRecipe = "20–30 mm Niederschlag + feuchte Waldböden"
    ),
    BUTTERPILZ(
        germanName = "Butterpilz (Schmerling)",
        scientificName = "Suillus luteus",
        edibility = Edibility.EDIBLE,
        colorHex = 0xFFC97A2B,
        iconEmoji = "🧈",
        typicalHabitat = "Kiefernwälder auf sandigen Böden",
        rainRecipe = "20 mm Regen, wächst oft in großen Kolonien"
    ),
    CHAMPIGNON(
        germanName = "Wiesen- / Waldchampignon",
        scientificName = "Agaricus campestris / sylvaticus",
        edibility = Edibility.EDIBLE,
        colorHex = 0xFFC5B9A5,
        iconEmoji = "⚪",
        typicalHabitat = "Grasige Waldränder, Wiesen, Weiden",
        rainRecipe = "15–25 mm Regen bei milder Temperatur"
    ),
    MORCHEL(
        germanName = "Speise-Morchel",
        scientificName = "Morchella esculenta",
        edibility = Edibility.CHOICE_EDIBLE,
        colorHex = 0xFF8A6240,
        iconEmoji = "🪵",
        typicalHabitat = "Frühjahr in Auwäldern, unter Eschen, kalkhaltige Böden",
        rainRecipe = "Warmer Frühlingsregen im April/Mai"
    ),
    BOVIST(
        germanName = "Riesenbovist",
        scientificName = "Calvatia gigantea",
        edibility = Edibility.EDIBLE,
        colorHex = 0xFFEAEAEA,
        iconEmoji = "⚽",
        typicalHabitat = "Wiesen, Weiden, lichte Parkwälder",
        rainRecipe = "Spätsommer-Regen auf stickstoffreichen Böden"
    ),
    TROMPIFFERLING(
        germanName = "Totentrompete (Herbsttrompete)",
        scientificName = "Craterellus cornucopioides",
        edibility = Edibility.CHOICE_EDIBLE,
        colorHex = 0xFF2B2B2B,
        iconEmoji = "🎺",
        typicalHabitat = "Alte Buchenwälder, kalkreiche Lehmböden",
        rainRecipe = "Anhaltender Herbstregen ab September"
    ),
    /**
     * Its rainRecipe holds a consumption warning instead of rain conditions, and it is the only
     * entry rated DEADLY_POISONOUS.
     */
    GRUENE_KNOLLENBLAETTERPILZ(
        germanName = "Grüner Knollenblätterpilz",
        scientificName = "Amanita phalloides",
        edibility = Edibility.DEADLY_POISONOUS,
        colorHex = 0xFF4A6B32,
        iconEmoji = "☠️",
        typicalHabitat = "Eichen- und Buchenmischwälder",
        rainRecipe = "TÖDLICH GIFTIG! Niemals verzehren!"
    ),
    /**
     * Catch-all entry: findByName returns it for blank input and for any text no other rule
     * matches. Being last, the scan reaches it only after every specific entry.
     */
    SONSTIGER(
        germanName = "Sonstige Pilzart",
        scientificName = "Fungi sp.",
        edibility = Edibility.INEDIBLE,
        colorHex = 0xFF7A8B7B,
        iconEmoji = "❓",
        typicalHabitat = "Verschiedene Wald- & Wiesenstandorte",
        rainRecipe = "Lokale Witterungsbedingungen"
    );

    companion object {
        /**
         * Matching ignores case and surrounding whitespace, and because both steps use substring
         * tests, a known name inside a longer phrase still matches, e.g. "großer steinpilz am
         * hang" → STEINPILZ via the third test.
         */
        fun findByName(name: String): MushroomCategory {
            // Kotlin's lowercase() is locale-independent, so umlauts in German input compare
            // consistently with the lowercased names below.
            val query = name.trim().lowercase()
            // Required before the loop: an empty query is contained in every string, so without
            // this check the second test would return STEINPILZ for any blank input.
            if (query.isBlank()) return SONSTIGER

            // 1. Direct name match against enum, German and scientific names
            for (category in values()) {
                // Any one of four tests suffices: the query equals the constant's name, the query
                // is a fragment of the German name, the query contains the German name up to its
                // first " (" (the whole name if there is none), or the query is a fragment of the
                // scientific name. Short fragments hit the first entry containing them, e.g.
                // "ling" → PFIFFERLING.
                if (query == category.name.lowercase() || 
                    category.germanName.lowercase().contains(query) ||
                    query.contains(category.germanName.substringBefore(" (").lowercase()) ||
                    category.scientificName.lowercase().contains(query)) {
                    return category
                }
            }

            // 2. German & Latin keyword fallback
            return when {
                query.contains("rotkapp") || query.contains("aurantiacum") || query.contains("versipelle") -> ROTKAPPE
                query.contains("butter") || query.contains("luteus") -> BUTTERPILZ
                query.contains("champi") || query.contains("egerling") || query.contains("agaricus") -> CHAMPIGNON
                query.contains("morchel") || query.contains("morchella") -> MORCHEL
                query.contains("bovist") || query.contains("stäubling") || query.contains("calvatia") -> BOVIST
                query.contains("trompete") || query.contains("totentrompete") || query.contains("cornucopioides") -> TROMPIFFERLING
                query.contains("knollen") || query.contains("phalloides") -> GRUENE_KNOLLENBLAETTERPILZ
                query.contains("steinpilz") || query.contains("herrenpilz") || query.contains("boletus edulis") -> STEINPILZ
                query.contains("pfifferling") || query.contains("eierschwamm") || query.contains("cantharellus") -> PFIFFERLING
                // "braunkappe" fails every test in the loop and lands here → MARONE.
                query.contains("marone") || query.contains("braunkappe") || query.contains("imleria") || query.contains("badius") -> MARONE
                query.contains("parasol") || query.contains("riesenschirmling") || query.contains("macrolepiota") -> PARASOL
                // The bare stem "hexe" matches any remaining text containing it, not only mushroom
                // names, as long as no earlier branch fired.
                query.contains("hexe") || query.contains("luridiformis") || query.contains("erythropus") -> HEXENROEHRling
                query.contains("birkenpilz") || query.contains("scabrum") -> BIRKENPILZ
                query.contains("glucke") || query.contains("fette henne") || query.contains("sparassis") -> KRAUSE_GLUCKE
                query.contains("fliegenpilz") || query.contains("muscaria") -> FLIEGENPILZ
                else -> SONSTIGER
            }
        }
    }
}
