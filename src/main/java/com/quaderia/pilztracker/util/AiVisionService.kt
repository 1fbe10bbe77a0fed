/*
 * Sends a photo to one of three cloud vision APIs and turns the model's reply into an
 * AiClassificationResult; it also stores the provider choice and the API keys. Each classify
 * method builds that provider's JSON body from the shared prompt and a down-scaled JPEG, posts it
 * through request, and pulls the reply text out of that provider's response shape. It then hands
 * the text to parseClassification. Every public network call runs inside call, so network, HTTP
 * and parsing errors come back as a failed Result rather than being thrown. The base URL fields
 * are read when each request is built, so changing them affects later calls only.
 */
package com.quaderia.pilztracker.util

import android.content.Context
import android.graphics.Bitmap
import com.quaderia.pilztracker.model.Edibility
import com.quaderia.pilztracker.model.MushroomCategory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cloud vision providers for the species suggestion. The chosen provider ("GEMINI", "OPENAI",
 * "ANTHROPIC"; anything else means on the device) and the three API keys are kept in
 * SharedPreferences.
 */
object AiVisionService {
    private const val PREFS_NAME = "pilz_ai_prefs"
    private const val KEY_PROVIDER = "ai_provider"
    private const val KEY_GEMINI = "gemini_api_key"
    private const val KEY_OPENAI = "openai_api_key"
    private const val KEY_ANTHROPIC = "anthropic_api_key"

    /** API hosts; a setting may point them at a local stand-in. */
    @Volatile
    var geminiBaseUrl = "https://generativelanguage.googleapis.com"
    @Volatile
    var openAiBaseUrl = "https://api.openai.com"
    @Volatile
    var anthropicBaseUrl = "https://api.anthropic.com"

    /**
     * The prompt embeds the current enum names of MushroomCategory and Edibility, asking the model
     * for exactly the names that parseClassification maps back through findByName and valueOf;
     * adding an enum entry changes the prompt as well.
     */
    private val PROMPT = "Bestimme den Pilz auf diesem Foto. Antworte ausschließlich mit einem JSON-Objekt mit den Feldern " +
        "speciesGerman, speciesLatin, category (einer von: ${MushroomCategory.entries.joinToString { it.name }}), " +
        "confidence (0-100), edibility (einer von: ${Edibility.entries.joinToString { it.name }}), emoji, " +
        "features (sichtbare Merkmale, deutsch), habitat (Biotop, deutsch), tempMin, tempOpt, tempMax (°C), " +
        "minRainMm, idealRainMm (Regen in mm vor der Fruchtung), growthRecipe (kurz, deutsch)."

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The elvis fallbacks cover a stored null; a missing entry already yields the default, so
     * until saved the provider is ON_DEVICE and each key is empty.
     */
    fun getProvider(context: Context): String = prefs(context).getString(KEY_PROVIDER, "ON_DEVICE") ?: "ON_DEVICE"
    fun getGeminiKey(context: Context): String = prefs(context).getString(KEY_GEMINI, "") ?: ""
    fun getOpenAiKey(context: Context): String = prefs(context).getString(KEY_OPENAI, "") ?: ""
    fun getAnthropicKey(context: Context): String = prefs(context).getString(KEY_ANTHROPIC, "") ?: ""

    /**
     * Keys are trimmed before storing but the provider string is kept as given; apply updates the
     * in-memory values at once and writes to disk in the background.
     */
    fun saveSettings(context: Context, provider: String, geminiKey: String, openAiKey: String, anthropicKey: String) {
        prefs(context).edit()
            .putString(KEY_PROVIDER, provider)
            .putString(KEY_GEMINI, geminiKey.trim())
            .putString(KEY_OPENAI, openAiKey.trim())
            .putString(KEY_ANTHROPIC, anthropicKey.trim())
            .apply()
    }

    suspend fun classifyWithGemini(context: Context, bitmap: Bitmap): Result<AiClassificationResult> = call {
        val body = JSONObject()
            .put("contents", JSONArray().put(JSONObject().put("parts", JSONArray()
                .put(JSONObject().put("text", PROMPT))
                .put(JSONObject().put("inline_data", JSONObject().put("mime_type", "image/jpeg").put("data", toBase64Jpeg(bitmap)))))))
            .put("generationConfig", JSONObject().put("response_mime_type", "application/json"))
        // The Gemini key travels URL-encoded in the query string, so no auth header is sent for
        // this provider.
        val response = request("$geminiBaseUrl/v1beta/models/gemini-2.5-flash:generateContent?key=${encode(getGeminiKey(context))}", body, emptyMap())
        // Only the first candidate's first part is read; a reply without candidates throws a
        // JSONException, which call returns as a failure.
        val text = response.getJSONArray("candidates").getJSONObject(0).getJSONObject("content")
            .getJSONArray("parts").getJSONObject(0).getString("text")
        parseClassification(text, "Google Gemini 2.5 Flash")
    }

    suspend fun classifyWithOpenAi(context: Context, bitmap: Bitmap): Result<AiClassificationResult> = call {
        val body = JSONObject()
            .put("model", "gpt-4o")
            .put("response_format", JSONObject().put("type", "json_object"))
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", JSONArray()
                .put(JSONObject().put("type", "text").put("text", PROMPT))
                .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "data:image/jpeg;base64,${toBase64Jpeg(bitmap)}"))))))
        // OpenAI and Anthropic take the key in request headers rather than in the URL.
        val response = request("$openAiBaseUrl/v1/chat/completions", body, mapOf("Authorization" to "Bearer ${getOpenAiKey(context)}"))
        val text = response.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        parseClassification(text, "OpenAI GPT-4o Vision")
    }

    suspend fun classifyWithAnthropic(context: Context, bitmap: Bitmap): Result<AiClassificationResult> = call {
        // Unlike the other two bodies, the image block comes before the prompt text here, and
        // max_tokens caps the reply at 1024 tokens.
        val body = JSONObject()
            .put("model", "claude-3-5-sonnet-latest")
            .put("max_tokens", 1024)
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", JSONArray()
                .put(JSONObject().put("type", "image").put("source", JSONObject().put("type", "base64").put("media_type", "image/jpeg").put("data", toBase64Jpeg(bitmap))))
                .put(JSONObject().put("type", "text").put("text", PROMPT)))))
        val response = request("$anthropicBaseUrl/v1/messages", body, anthropicHeaders(getAnthropicKey(context)))
        val text = response.getJSONArray("content").getJSONObject(0).getString("text")
        parseClassification(text, "Anthropic Claude 3.5 Sonnet")
    }

    /**
     * The key tests only list models; the success text is returned only when request sees a 2xx
     * status, otherwise the IOException carrying the server's message becomes the failure.
     */
    suspend fun testGeminiApiKey(key: String): Result<String> = call {
        request("$geminiBaseUrl/v1beta/models?key=${encode(key)}", null, emptyMap())
        "✅ Gemini-Key gültig – Verbindung steht."
    }

    suspend fun testOpenAiKey(key: String): Result<String> = call {
        request("$openAiBaseUrl/v1/models", null, mapOf("Authorization" to "Bearer $key"))
        "✅ OpenAI-Key gültig – Verbindung steht."
    }

    suspend fun testAnthropicKey(key: String): Result<String> = call {
        request("$anthropicBaseUrl/v1/models", null, anthropicHeaders(key))
        "✅ Anthropic-Key gültig – Verbindung steht."
    }

    /**
     * Moves the blocking HTTP work onto the IO dispatcher and wraps anything the block throws,
     * including JSON errors, into Result.failure.
     */
    private suspend fun <T> call(block: () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching(block) }

    private fun anthropicHeaders(key: String) = mapOf("x-api-key" to key, "anthropic-version" to "2023-06-01")

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private fun toBase64Jpeg(bitmap: Bitmap): String {
        // The longest side is capped at 1024 px: a 4000×3000 photo gets scale 0.256 and becomes
        // 1024×768, while an 800×600 photo gets scale 1 and is sent unscaled.
        val scale = minOf(1f, 1024f / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
        val out = ByteArrayOutputStream()
        // Quality 85 JPEG, matching the image/jpeg type declared in all three request bodies.
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /** Sends a GET (body null) or a JSON POST; any status outside 2xx fails with the server's message. */
    private fun request(url: String, body: JSONObject?, headers: Map<String, String>): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 60000
        // Caller headers are set before any body is written, since HttpURLConnection refuses
        // header changes once the output stream is open.
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // Without a body nothing is written and the connection keeps its default GET method.
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        // On an error status the body comes from errorStream, which can be null; the text is then
        // empty.
        val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        if (code !in 200..299) {
            // Expects an error object with a message field; an empty or differently shaped body
            // fails this parse, so a bare 401 becomes "HTTP 401: Anfrage abgelehnt".
            val message = runCatching { JSONObject(text).getJSONObject("error").getString("message") }.getOrNull()
            throw IOException("HTTP $code: ${message ?: "Anfrage abgelehnt"}")
        }
        return JSONObject(text)
    }

    private fun parseClassification(text: String, provider: String): AiClassificationResult {
        // Cuts from the first '{' to the last '}' so prose or code fences around the JSON are
        // dropped; a reply with no '{' makes substring throw, which call reports as a failure.
        val json = JSONObject(text.substring(text.indexOf('{'), text.lastIndexOf('}') + 1))
        val germanName = json.optString("speciesGerman")
        // A blank category falls back to looking up the German species name instead.
        val category = MushroomCategory.findByName(json.optString("category").ifBlank { germanName })
        // A missing confidence defaults to 70, and any value is clamped, so 130 becomes 100 and -5
        // becomes 0.
        val confidence = json.optInt("confidence", 70).coerceIn(0, 100)
        val habitat = json.optString("habitat").ifBlank { category.typicalHabitat }
        // optDouble yields NaN for a missing or non-numeric field, which becomes null so the
        // result can tell an absent value from zero.
        fun number(name: String) = json.optDouble(name).takeIf { !it.isNaN() }
        // Each blank text field falls back to the category's own value. An edibility that is
        // missing or not an enum name makes getString or valueOf throw, and the category's
        // edibility is used. The single candidate listed is the chosen category with its
        // confidence.
        return AiClassificationResult(
            predictedCategory = category,
            confidencePercent = confidence,
            visualFeaturesSummary = json.optString("features").ifBlank { "Keine Merkmale angegeben" },
            habitat = HabitatDetection(habitat, confidence, "Einschätzung von $provider", habitat),
            topCandidates = listOf(category to confidence),
            aiProviderUsed = provider,
            speciesGerman = germanName.ifBlank { category.germanName },
            speciesLatin = json.optString("speciesLatin").ifBlank { category.scientificName },
            edibility = runCatching { Edibility.valueOf(json.getString("edibility")) }.getOrDefault(category.edibility),
            emoji = json.optString("emoji").ifBlank { category.iconEmoji },
            tempMin = number("tempMin"),
            tempOpt = number("tempOpt"),
            tempMax = number("tempMax"),
            minRainMm = number("minRainMm"),
            idealRainMm = number("idealRainMm"),
            growthRecipe = json.optString("growthRecipe").ifBlank { category.rainRecipe }
        )
    }
}
