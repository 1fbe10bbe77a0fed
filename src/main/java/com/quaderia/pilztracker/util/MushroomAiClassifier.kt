package com.quaderia.pilztracker.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.quaderia.pilztracker.model.MushroomCategory
import java.util.Calendar
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

object MushroomAiClassifier {

    // Orchestrates the AI Vision classification call.
    suspend fun classifyMushroom(context: Context, bitmap: Bitmap?, exifData: ExifParsedData?): AiClassificationResult {
        // Without a bitmap no provider is tried, and the fixed fallback is returned.
        if (bitmap == null) return fallbackResult()
        
        val provider = AiVisionService.getProvider(context)
        
        // Any provider string other than the three listed goes straight to on-device
        // classification.
        return when (provider) {
            "OPENAI" -> {
                val key = AiVisionService.getOpenAiKey(context)
                if (key.isBlank()) {
                    classifyOnDevice(bitmap, exifData)
                } else {
                    // getOrNull turns any remote failure into null. The result then falls back to
                    // on-device analysis and the error is not reported.
                    val openAiResult = AiVisionService.classifyWithOpenAi(context, bitmap).getOrNull()
                    if (openAiResult != null) {
                        // The source label is overwritten on the returned copy, whatever the
                        // service set.
                        openAiResult.copy(aiProviderUsed = "OpenAI GPT-4o Vision")
                    } else {
                        classifyOnDevice(bitmap, exifData)
                    }
                }
            }
            "ANTHROPIC" -> {
                val key = AiVisionService.getAnthropicKey(context)
                if (key.isBlank()) {
                    classifyOnDevice(bitmap, exifData)
                } else {
                    val anthropicResult = AiVisionService.classifyWithAnthropic(context, bitmap).getOrNull()
                    if (anthropicResult != null) {
                        anthropicResult.copy(aiProviderUsed = "Anthropic Claude 3.5 Sonnet")
                    } else {
                        classifyOnDevice(bitmap, exifData)
                    }
                }
            }
            "GEMINI" -> {
                val apiKey = AiVisionService.getGeminiKey(context)
                if (apiKey.isBlank()) {
                    classifyOnDevice(bitmap, exifData)
                } else {
                    val geminiResult = AiVisionService.classifyWithGemini(context, bitmap).getOrNull()
                    if (geminiResult != null) {
                        geminiResult.copy(aiProviderUsed = "Google Gemini 2.5 Flash")
                    } else {
                        classifyOnDevice(bitmap, exifData)
                    }
                }
            }
            else -> {
                classifyOnDevice(bitmap, exifData)
            }
        }
    }

    // Deterministic on-device classification fallback.
    // Scores each species from hue/saturation/brightness statistics of the subject
    // and ground areas plus the detected habitat.
    fun classifyOnDevice(bitmap: Bitmap, exifData: ExifParsedData?): AiClassificationResult {
        try {
            // Scale down for speed & consistency
            val w = 128
            val h = 128
            // The bitmap is always squashed to 128x128 whatever its aspect ratio. All region
            // limits are fractions of this fixed size.
            val scaled = Bitmap.createScaledBitmap(bitmap, w, h, true)
            
            // 1. Analyze Habitat and Background (Surroundings)
            val habitat = analyzeHabitat(scaled, w, h)
            
            // 2. Extract primary subject colors
            val pixelHsv = FloatArray(3)
            
            val brightnessValues = mutableListOf<Float>()
            var redPixels = 0
            var whitePixels = 0
            
            // Subject area: rows 12%–52%, columns 20%–80% of the image
            var hSin = 0.0
            var hCos = 0.0
            var sSum = 0f
            var vSum = 0f
            var count = 0

            // At 128x128 this gives rows 15..65 and columns 25..101. The upper bounds are
            // exclusive.
            val topLimit = (h * 0.12).toInt()
            val bottomLimit = (h * 0.52).toInt()
            val leftLimit = (w * 0.2).toInt()
            val rightLimit = (w * 0.8).toInt()

            for (y in topLimit until bottomLimit) {
                for (x in leftLimit until rightLimit) {
                    val color = scaled.getPixel(x, y)
                    Color.colorToHSV(color, pixelHsv)
                    
                    val hue = pixelHsv[0]
                    val sat = pixelHsv[1]
                    val brightness = pixelHsv[2]
                    
                    // Exclude pure green foliage/grass in the background/upper background
                    if (hue in 68f..160f) {
                        continue
                    }

                    // Circular mean for hue (prevents red hue near 0 and 360 from cancelling each other out)
                    hSin += sin(Math.toRadians(hue.toDouble()))
                    hCos += cos(Math.toRadians(hue.toDouble()))
                    sSum += sat
                    vSum += brightness

                    brightnessValues.add(brightness)
                    count++
                    
                    // Hue classification for cap color
                    if (hue in 342f..360f || hue in 0f..22f) {
                        if (sat >= 0.40f) redPixels++
                    }
                    // White means low saturation with high brightness, which matches the white
                    // flakes on a red cap.
                    if (sat <= 0.25f && brightness >= 0.70f) {
                        whitePixels++
                    }
                }
            }

            // Variance of HSV value (0..1) over the non-green subject pixels. It separates a
            // smooth cap (< 0.030) from a scaly cap (>= 0.028), and the two ranges overlap
            // slightly.
            val brightVariance = if (brightnessValues.isNotEmpty()) {
                val avg = brightnessValues.average()
                brightnessValues.map { (it - avg).pow(2) }.average()
            } else 0.0

            val redPercent = if (count > 0) redPixels.toFloat() / count else 0f
            val whitePercent = if (count > 0) whitePixels.toFloat() / count else 0f
            val avgH = if (count > 0) {
                ((Math.toDegrees(atan2(hSin, hCos)) + 360.0) % 360.0).toFloat()
            } else 30f
            val avgS = if (count > 0) sSum / count else 0.5f
            val avgV = if (count > 0) vSum / count else 0.4f

            // Ground/litter features directly beneath the cap
            // (rows 45%–65%, columns 35%–65%).
            val groundTop = (h * 0.45).toInt()
            // At 128x128 the ground box spans rows 57..82 and columns 44..82. It overlaps the
            // bottom rows 57..65 of the subject area.
            val groundBottom = (h * 0.65).toInt()
            val groundLeft = (w * 0.35).toInt()
            val groundRight = (w * 0.65).toInt()
            
            var groundSinSum = 0.0
            var groundCosSum = 0.0
            var groundSSum = 0f
            var groundVSum = 0f
            var groundCount = 0

            for (y in groundTop until groundBottom) {
                for (x in groundLeft until groundRight) {
                    Color.colorToHSV(scaled.getPixel(x, y), pixelHsv)
                    val hueB = pixelHsv[0]
                    if (hueB in 68f..160f) continue // skip green grass
                    
                    groundSinSum += sin(Math.toRadians(hueB.toDouble()))
                    groundCosSum += cos(Math.toRadians(hueB.toDouble()))
                    groundSSum += pixelHsv[1]
                    groundVSum += pixelHsv[2]
                    groundCount++
                }
            }
            
            val groundAvgH = if (groundCount > 0) {
                ((Math.toDegrees(atan2(groundSinSum, groundCosSum)) + 360.0) % 360.0).toFloat()
            } else 40f
            val groundAvgS = if (groundCount > 0) groundSSum / groundCount else 0.3f
            val groundAvgV = if (groundCount > 0) groundVSum / groundCount else 0.6f

            // Litter check on a single row at 70% height
            val litterRow = (h * 0.7).toInt()
            var litterPixelCount = 0
            var totalCheck = 0
            var litterVSum = 0f
            for (x in leftLimit until rightLimit) {
                Color.colorToHSV(scaled.getPixel(x, litterRow), pixelHsv)
                val hCheck = pixelHsv[0]
                if (hCheck !in 68f..160f && pixelHsv[1] < 0.65f) {
                    // Non-green, moderately saturated ground pixel
                    litterPixelCount++
                    litterVSum += pixelHsv[2]
                    totalCheck++
                }
            }
            // This divides by the full width, not by the 77 scanned columns, so the density tops
            // out near 77/128 ≈ 0.60. The species thresholds such as 0.24 and 0.16..0.28 are on
            // this scale.
            val litterDensity = litterPixelCount.toFloat() / w
            // Defaults to 0.7 when no row pixel qualified, which passes the litterAvgV > 0.4
            // check for BIRKENPILZ.
            val litterAvgV = if (totalCheck > 0) litterVSum / totalCheck else 0.7f

            // 3. Weighted heuristic scores per species
            val scores = mutableMapOf<MushroomCategory, Double>()

            // FLIEGENPILZ (Fly Agaric): High red-pixel content (bright red/scarlet cap contrast)
            var flyBase = 0.0
            // The bonus grows with the red share. A redPercent of 0.30 adds 0.65 + 0.075 = 0.725.
            if (redPercent >= 0.12f) flyBase += 0.65 + (redPercent * 0.25)
            if (whitePercent >= 0.02f) flyBase += 0.20 // Presence of dotted warts / white flakes
            if ((avgH in 345f..360f || avgH in 0f..24f) && avgS >= 0.42f) flyBase += 0.20 // Strong red hue match
            scores[MushroomCategory.FLIEGENPILZ] = flyBase

            // STEINPILZ (King Bolete / Porcini):
            // Smooth, matte brown cap on brown forest soil/litter.
            var porciniBase = 0.02
            // The same 0.08 red cutoff gates STEINPILZ, PARASOL and MARONE, so a clearly red
            // subject leaves them at their base scores.
            if (redPercent < 0.08f) { // Porcini is matte, absolutely NO bright-red cap
                porciniBase = 0.10
                // Warm brown/golden-brown hue range (22° - 48°)
                if (avgH in 22f..48f) porciniBase += 0.35
                if (avgS in 0.25f..0.72f) porciniBase += 0.15 // Clean matte brown, not grey
                if (avgV in 0.28f..0.68f) porciniBase += 0.15 // Brownish standard brightness range
                // Dense litter row beneath the subject
                if (litterDensity >= 0.24f) porciniBase += 0.25
                // Low brightness variance (smooth cap surface)
                if (brightVariance < 0.030) porciniBase += 0.15
                // Light yellowish ground beneath the cap
                if (groundAvgH in 32f..70f && groundAvgV > 0.45f) porciniBase += 0.15
            }
            scores[MushroomCategory.STEINPILZ] = porciniBase

            // PARASOL (Macrolepiota Procera / Mushroom Umbrella):
            // Dark scales on a light cap, pale ground.
            var parasolBase = 0.05
            if (redPercent < 0.08f) {
                // High brightness variance due to dark scales on the cap
                if (brightVariance >= 0.028) parasolBase += 0.35
                // Sparse litter row beneath the subject
                if (litterDensity < 0.22f) parasolBase += 0.25
                // Pale, low-saturation ground at its feet
                if (groundAvgS < 0.28f && groundAvgV > 0.65f) parasolBase += 0.20
                // Pale-beige cap coloring low saturation
                if (avgS < 0.40f && avgV > 0.55f) parasolBase += 0.15
            }
            scores[MushroomCategory.PARASOL] = parasolBase

            // BIRKENPILZ (Rough-stemmed Bolete / Boletus scaber):
            // Grey-brown or orange-brown cap
            var birkenBase = 0.05
            // Classic Leccinum palette
            if (avgH in 16f..34f && avgS >= 0.45f) birkenBase += 0.40 // Clear orange/ochre color
            if (avgH in 25f..48f && avgS < 0.40f) birkenBase += 0.30 // Cap grey-brown or darker
            // Bright litter row beneath the subject
            if (litterAvgV > 0.4f) birkenBase += 0.15
            scores[MushroomCategory.BIRKENPILZ] = birkenBase

            // MARONE (Bay Bolete / Boletus badius):
            // Chestnut-brown cap.
            var maroneBase = 0.08
            if (redPercent < 0.08f) {
                // Dark chestnut/reddish-brown cap
                if (avgH in 16f..38f && avgV < 0.52f) maroneBase += 0.35
                if (avgS in 0.35f..0.85f) maroneBase += 0.25 // Rich dark-tan to dirty brown cap
                // Moderate litter density beneath the subject
                if (litterDensity in 0.16f..0.28f) maroneBase += 0.15
            }
            scores[MushroomCategory.MARONE] = maroneBase

            // PFIFFERLING (Chanterelle):
            // Golden to orange-yellow fruiting body.
            var pfifferBase = 0.02
            // Golden orange to golden yellow range
            if (avgH in 38f..62f && avgS > 0.42f) pfifferBase += 0.55
            // Yellowish area beneath the cap
            if (groundAvgH in 38f..62f) pfifferBase += 0.30
            scores[MushroomCategory.PFIFFERLING] = pfifferBase

            // HEXENROEHRLING (Scarletina Bolete):
            // Dark brown cap, reddish area beneath
            var devilBase = 0.03
            // Deep reddish-brown on deep shade
            if (avgH in 15f..35f && avgV < 0.45f) devilBase += 0.30
            // Red hue beneath the cap
            if (groundAvgH in 345f..360f || groundAvgH in 0f..20f) devilBase += 0.45
            scores[MushroomCategory.HEXENROEHRling] = devilBase

            // KRAUSE_GLUCKE (Cauliflower Fungus): Subtle matches to brownish decaying lobes
            var krauseBase = 0.02
            // This assigns rather than adds, so the score is either 0.02 or 0.67.
            if (avgH in 32f..55f && avgS < 0.45f && avgV > 0.60f && brightVariance > 0.035) krauseBase = 0.67
            scores[MushroomCategory.KRAUSE_GLUCKE] = krauseBase

            // Contextual Boosts from Month (Predominant months)
            val currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1 // 1-12
            // Calendar.MONTH is zero-based, hence the +1. The month comes from the device's
            // default time zone and locale calendar, so the same photo can score differently by
            // season.
            if (currentMonth in 8..11) {
                // Autumn wide boosts to mycorrhizic symbionts like Fly Agaric and Marone
                scores[MushroomCategory.FLIEGENPILZ] = (scores[MushroomCategory.FLIEGENPILZ] ?: 0.0) + 0.05
                scores[MushroomCategory.MARONE] = (scores[MushroomCategory.MARONE] ?: 0.0) + 0.05
            }

            // 4. Generate results
            val sortedEntries = scores.toList().sortedByDescending { it.second }
            // first() cannot throw, because every branch above always writes its category into
            // scores, so the map holds eight entries.
            val bestEntry = sortedEntries.first()
            val bestCategory = bestEntry.first
            // Percent confidence is clamped to 52..98, so a weak best score still reads as a
            // majority guess. A score of 0.85 gives 85, 1.20 gives 98 and 0.10 gives 52.
            val confidence = (bestEntry.second * 100.0).toInt().coerceIn(52, 98)

            val description = when(bestCategory) {
                MushroomCategory.FLIEGENPILZ -> "Leuchtend rote Kappe mit charakteristischen weißen Flocken (Velumreste). Giftig ⚠️"
                MushroomCategory.STEINPILZ -> "Bauchiger Stiel (feine Netzzeichnung), glattes braunes Röhrenpolster (keine Schuppen/Lamellen)."
                MushroomCategory.PARASOL -> "Schlanker Faserstiel, dunkle konzentrische Schuppen auf hellem Schirmgrund, weiße Lamellen."
                MushroomCategory.BIRKENPILZ -> "Orange- bis graubrauner Hut, weiß-grauer Stiel mit dunkler Schuppung (Leccinum)."
                MushroomCategory.MARONE -> "Kastanienbraune Kappe, gelbliche Röhrenmündungen, Fichtenwald-Habitus."
                MushroomCategory.PFIFFERLING -> "Dottergelber Fruchtkörper, durchgehende Leisten bis in den Stiel."
                MushroomCategory.HEXENROEHRling -> "Dunkelbrauner Hut, rötliche Röhrenmündungen, starker Farbkontrast."
                MushroomCategory.KRAUSE_GLUCKE -> "Blumenkohlartige, gekräuselte Schwammstruktur am Kiefernstamm."
                MushroomCategory.ROTKAPPE -> "Ziegelroter bis orangeroter Hut, weißlicher Stiel mit dunkler Schuppung (Leccinum)."
                MushroomCategory.BUTTERPILZ -> "Schleimig-brauner Hut, Ringzone am Stiel, gelbe Röhrenmündungen."
                MushroomCategory.CHAMPIGNON -> "Weißer bis bräunlicher Hut, rosa bis schokoladenbraune Lamellen, Stielmanschette."
                MushroomCategory.MORCHEL -> "Wabenartige Hohlraumstruktur, markanter Frühlings-Speisepilz."
                MushroomCategory.BOVIST -> "Rundlich-kugeliger weißer Fruchtkörper ohne Stiel und Lamellen."
                MushroomCategory.TROMPIFFERLING -> "Trichterförmiger, rußig-schwarzer Fruchtkörper, feiner Speisepilz."
                MushroomCategory.GRUENE_KNOLLENBLAETTERPILZ -> "Grünlicher Hut, weiße Lamellen, Knolle mit Scheide (Volva). TÖDLICH GIFTIG! ☠️"
                MushroomCategory.SONSTIGER -> "Fruchtkörper mit individuellen Merkmalen. Bitte vor Verzehr prüfen."
                else -> "Typische Merkmale der Art ${bestCategory.germanName}."
            }

            // Extract alternatives with confidence percentages
            val alternatives = sortedEntries.take(3).map { (cat, score) ->
                Pair(cat, (score * 100).toInt().coerceIn(10, 98))
            }

            // Habitat is computed independently of the species and never feeds into any score.
            return AiClassificationResult(
                predictedCategory = bestCategory,
                confidencePercent = confidence,
                visualFeaturesSummary = description,
                habitat = habitat,
                topCandidates = alternatives,
                aiProviderUsed = "Lokale Mykologie-Engine (On-Device)"
            )

        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception during pixel analysis yields the fixed STEINPILZ fallback instead of
            // propagating.
            return fallbackResult()
        }
    }

    // Analyzes environment / background habitat pixels to build a context profile
    fun analyzeHabitat(bitmap: Bitmap, w: Int, h: Int): HabitatDetection {
        var greenPixels = 0
        var brownPixels = 0 // Needle litter
        var darkBrownPixels = 0 // Leaf rot, Bark
        var grassPixels = 0 // Grass
        var deadwoodPixels = 0 // Low-saturation grey wood
        
        val hsv = FloatArray(3)
        // Consider border pixels (excluding center where mushroom sits)
        val borderThreshold = (w * 0.22).toInt()
        val yThreshold = (h * 0.20).toInt()

        var totalSampled = 0
        // Step 2 samples a 64x64 grid, only the border band: 28 px at the sides and 25 px at top
        // and bottom at 128 px. The centre, where the subject is assumed to be, is skipped.
        for (y in 0 until h step 2) {
            for (x in 0 until w step 2) {
                if (x < borderThreshold || x > w - borderThreshold || y < yThreshold || y > h - yThreshold) {
                    val color = bitmap.getPixel(x, y)
                    Color.colorToHSV(color, hsv)
                    totalSampled++
                    
                    val hue = hsv[0]
                    val s = hsv[1]
                    val v = hsv[2]

                    // The branches are checked in order, and their hue ranges overlap (72..135 vs
                    // 65..115, 18..42 vs 28..55). A pixel therefore counts in the first matching
                    // bucket only, and earlier buckets take precedence.
                    if (hue in 72f..135f && s > 0.45f && v in 0.25f..0.65f) {
                        greenPixels++ // Mossy forest grounds
                    } else if (hue in 65f..115f && s > 0.35f && v > 0.65f) {
                        grassPixels++ // Green grass
                    } else if (hue in 18f..42f && s in 0.25f..0.75f && v in 0.15f..0.45f) {
                        brownPixels++ // Dry pine needle litter
                    } else if (hue in 28f..55f && s in 0.35f..0.85f && v in 0.35f..0.75f) {
                        darkBrownPixels++ // Damp leaves, oak, beechbark
                    } else if (s < 0.22f && v in 0.2f..0.6f) {
                        deadwoodPixels++ // Grey deadwood / stumps
                    }
                }
            }
        }

        // Guards the divisions below against a zero-sized sample.
        if (totalSampled == 0) totalSampled = 1

        // Integer percent, truncated. 300 of 1000 sampled pixels gives 30.
        val brownRatio = (brownPixels * 100) / totalSampled
        val greenRatio = (greenPixels * 100) / totalSampled
        val darkBrownRatio = (darkBrownPixels * 100) / totalSampled
        val grassRatio = (grassPixels * 100) / totalSampled
        val deadwoodRatio = (deadwoodPixels * 100) / totalSampled

        // Categorization matching actual mushroom hunting terrain features
        val max = maxOf(brownRatio, greenRatio, darkBrownRatio, grassRatio, deadwoodRatio)

        // When two ratios are equal, the first branch in this order wins, starting with green.
        return when {
            // Confidence is twice the winning percent clamped to 60..95. A 40% share gives 80 and
            // a 10% share still gives 60.
            max == greenRatio -> HabitatDetection("Moosteppich / Moosiger Waldboden", (greenRatio * 2).coerceIn(60, 95), "Dichtes Moospolster mit hoher Bodenfeuchte (Optimal für Pfifferlinge & Steinpilze).", "Moos-Mischwald")
            max == brownRatio -> HabitatDetection("Nadelstreu / Saurer Fichtenwald", (brownRatio * 2).coerceIn(60, 95), "Dicker Nadelstreuteppich unter Fichten/Kiefern (Typisches Maronen- & Steinpilz-Biotop).", "Fichten-Nadelwald")
            max == darkBrownRatio -> HabitatDetection("Buchen- & Eichenlaub (Laubwald)", (darkBrownRatio * 2).coerceIn(60, 95), "Humusreicher Laubwaldboden mit Buchenstreu.", "Buchen-Laubwald")
            max == grassRatio -> HabitatDetection("Grasiger Waldrand / Lichtung", (grassRatio * 2).coerceIn(60, 95), "Sonnige Waldwiese / Wegrand (Bevorzugtes Parasol-Habitat).", "Waldlichtung / Wiese")
            max == deadwoodRatio -> HabitatDetection("Totholz / Baumstumpf-Umgebung", (deadwoodRatio * 2).coerceIn(60, 95), "Morsches Holz oder Wurzelbereich alter Kiefern/Fichten.", "Totholz-Standort")
            else -> HabitatDetection("Waldboden / Mischwald", 70, "Gemischter Waldboden mit Humusschicht.", "Mischwald")
        }
    }

    private fun fallbackResult(): AiClassificationResult {
        return AiClassificationResult(
            predictedCategory = MushroomCategory.STEINPILZ,
            confidencePercent = 70,
            visualFeaturesSummary = "Standard-Klassifikation (Bildanalyse nicht verfügbar)",
            habitat = HabitatDetection("Waldboden", 70, "Waldboden", "Mischwald"),
            topCandidates = listOf(Pair(MushroomCategory.STEINPILZ, 70)),
            aiProviderUsed = "Fallback"
        )
    }
}
