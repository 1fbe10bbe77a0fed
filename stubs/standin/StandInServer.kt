// Stand-in servers for the app's outside services, on this machine (127.0.0.1, a free port):
// - map tiles: a plain stand-in for a tile renderer; each tile is a PNG coloured from its z/x/y;
// - the Open-Meteo archive and forecast APIs: their JSON shape, with daily values computed from
//   the requested place and dates around a settable rain and temperature level;
// - the Gemini, OpenAI and Anthropic vision APIs: their JSON shapes, with a plain stand-in for a
//   vision model that names a species from the photo's mean colour; any key but the one the
//   server was started with is refused.
// Every request is logged in [requests].
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private val acceptedKey: String) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val requests = CopyOnWriteArrayList<String>()

    /** Mean daily rain in mm and mean air temperature in °C of the stand-in weather. */
    @Volatile
    var rainMmPerDay = 4.0
    @Volatile
    var meanTempC = 14.0

    init {
        server.createContext("/") { exchange ->
            try {
                requests += exchange.requestURI.toString()
                route(exchange)
            } catch (e: Exception) {
                // Any missing parameter or unreadable body answers 500 with only the exception's
                // class name, where Open-Meteo answers a bad or missing parameter with 400 and a
                // reason.
                send(exchange, 500, "{\"error\":\"${e.javaClass.simpleName}\"}")
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    override fun close() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        when {
            path.startsWith("/tiles/") -> {
                val (z, x, y) = path.removeSuffix(".png").split("/").takeLast(3).map { it.toInt() }
                send(ex, 200, tilePng(z, x, y), "image/png")
            }
            path == "/v1/archive" -> {
                val days = LocalDate.parse(query.getValue("start_date")).datesUntil(LocalDate.parse(query.getValue("end_date")).plusDays(1)).toList()
                send(ex, 200, weatherJson(query, days))
            }
            path == "/v1/forecast" -> {
                val today = LocalDate.now()
                // Both past_days and forecast_days are required here; Open-Meteo defaults them to
                // 0 and 7.
                val days = today.minusDays(query.getValue("past_days").toLong())
                    .datesUntil(today.plusDays(query.getValue("forecast_days").toLong())).toList()
                send(ex, 200, weatherJson(query, days))
            }
            path.startsWith("/gemini/") -> {
                if (query["key"] != acceptedKey) {
                    return send(ex, 400, "{\"error\":{\"code\":400,\"message\":\"API key not valid. Please pass a valid API key.\",\"status\":\"INVALID_ARGUMENT\"}}")
                }
                if (path.endsWith(":generateContent")) {
                    val parts = JSONObject(body(ex)).getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
                    // The prompt text is ignored; only the first image part decides the answer,
                    // unlike a real model.
                    val image = (0 until parts.length()).map { parts.getJSONObject(it) }.first { it.has("inline_data") }
                    val answer = classify(image.getJSONObject("inline_data").getString("data"))
                    send(ex, 200, JSONObject().put("candidates", JSONArray().put(JSONObject()
                        .put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", answer))))
                        .put("finishReason", "STOP"))).toString())
                } else {
                    // Any other /gemini/ path, not just the model list, answers this one fixed
                    // model.
                    send(ex, 200, "{\"models\":[{\"name\":\"models/gemini-2.5-flash\"}]}")
                }
            }
            path.startsWith("/openai/") -> {
                if (ex.requestHeaders.getFirst("Authorization") != "Bearer $acceptedKey") {
                    return send(ex, 401, "{\"error\":{\"message\":\"Incorrect API key provided.\",\"type\":\"invalid_request_error\",\"code\":\"invalid_api_key\"}}")
                }
                if (path.endsWith("/chat/completions")) {
                    val content = JSONObject(body(ex)).getJSONArray("messages").getJSONObject(0).getJSONArray("content")
                    val image = (0 until content.length()).map { content.getJSONObject(it) }.first { it.getString("type") == "image_url" }
                    val answer = classify(image.getJSONObject("image_url").getString("url").substringAfter("base64,"))
                    send(ex, 200, JSONObject().put("object", "chat.completion").put("choices", JSONArray().put(JSONObject()
                        .put("index", 0).put("message", JSONObject().put("role", "assistant").put("content", answer))
                        .put("finish_reason", "stop"))).toString())
                } else {
                    send(ex, 200, "{\"object\":\"list\",\"data\":[{\"id\":\"gpt-4o\",\"object\":\"model\"}]}")
                }
            }
            path.startsWith("/anthropic/") -> {
                if (ex.requestHeaders.getFirst("x-api-key") != acceptedKey) {
                    return send(ex, 401, "{\"type\":\"error\",\"error\":{\"type\":\"authentication_error\",\"message\":\"invalid x-api-key\"}}")
                }
                if (path.endsWith("/messages")) {
                    val content = JSONObject(body(ex)).getJSONArray("messages").getJSONObject(0).getJSONArray("content")
                    val image = (0 until content.length()).map { content.getJSONObject(it) }.first { it.getString("type") == "image" }
                    val answer = classify(image.getJSONObject("source").getString("data"))
                    send(ex, 200, JSONObject().put("type", "message").put("role", "assistant")
                        .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", answer)))
                        .put("stop_reason", "end_turn").toString())
                } else {
                    send(ex, 200, "{\"data\":[{\"id\":\"claude-3-5-sonnet-latest\",\"type\":\"model\"}]}")
                }
            }
            else -> send(ex, 404, "{\"error\":\"not found\"}")
        }
    }

    private fun weatherJson(query: Map<String, String>, days: List<LocalDate>): String {
        val lat = query.getValue("latitude").toDouble()
        val lon = query.getValue("longitude").toDouble()
        val wave = days.map { sin(lat * 12.9898 + lon * 78.233 + it.toEpochDay() * 0.37) }
        val rain = wave.map { (rainMmPerDay * (1.0 + 0.8 * it)).coerceAtLeast(0.0) }
        val mean = days.mapIndexed { i, d -> meanTempC + 2.0 * cos(d.toEpochDay() * 0.5 + lon) - 0.2 * (lat - 50.0) + wave[i] }
        val values = mapOf(
            "precipitation_sum" to rain,
            "temperature_2m_mean" to mean,
            "temperature_2m_min" to mean.map { it - 5.0 },
            "soil_moisture_0_to_7cm_mean" to wave.map { (0.15 + 0.04 * rainMmPerDay).coerceIn(0.05, 0.45) + 0.02 * it }
        )
        val daily = JSONObject().put("time", JSONArray(days.map { it.toString() }))
        query.getValue("daily").split(",").forEach { name ->
            daily.put(name, JSONArray(values.getValue(name).map { Math.round(it * 100) / 100.0 }))
        }
        // The timezone is always GMT here, whatever the request asks; Open-Meteo honours a
        // timezone parameter.
        return JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", "GMT").put("daily", daily).toString()
    }

    private fun tilePng(z: Int, x: Int, y: Int): ByteArray {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor(((x * 7 + y * 13 + z * 3) % 24) / 24f, 0.45f, 0.85f)
        g.fillRect(0, 0, 256, 256)
        g.color = Color.DARK_GRAY
        g.drawRect(0, 0, 255, 255)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The stand-in for a vision model: a species from the mean colour of the photo. */
    private fun classify(base64Jpeg: String): String {
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64Jpeg)))
        var r = 0L; var g = 0L; var b = 0L
        for (py in 0 until image.height) for (px in 0 until image.width) {
            val rgb = image.getRGB(px, py)
            r += (rgb shr 16) and 0xFF; g += (rgb shr 8) and 0xFF; b += rgb and 0xFF
        }
        val n = image.width.toLong() * image.height
        val hsb = Color.RGBtoHSB((r / n).toInt(), (g / n).toInt(), (b / n).toInt(), null)
        val hue = hsb[0] * 360f
        val answer = when {
            hsb[1] > 0.4f && (hue < 20f || hue > 340f) -> JSONObject().put("speciesGerman", "Fliegenpilz").put("speciesLatin", "Amanita muscaria")
                .put("category", "FLIEGENPILZ").put("edibility", "POISONOUS").put("emoji", "🍄").put("features", "Rote Kappe mit weißen Flocken")
            hsb[1] > 0.4f && hue in 35f..65f -> JSONObject().put("speciesGerman", "Echter Pfifferling").put("speciesLatin", "Cantharellus cibarius")
                .put("category", "PFIFFERLING").put("edibility", "CHOICE_EDIBLE").put("emoji", "🟡").put("features", "Dottergelbe Leisten")
            else -> JSONObject().put("speciesGerman", "Steinpilz").put("speciesLatin", "Boletus edulis")
                .put("category", "STEINPILZ").put("edibility", "CHOICE_EDIBLE").put("emoji", "👑").put("features", "Brauner Hut, weißes Netz am Stiel")
        }
        return answer.put("confidence", (60 + abs(hue.toInt()) % 35)).put("habitat", "Moosiger Mischwald")
            .put("tempMin", 10.0).put("tempOpt", 16.0).put("tempMax", 22.0).put("minRainMm", 25.0).put("idealRainMm", 45.0)
            .put("growthRecipe", "25–40 mm Regen + 4 feucht-warme Tage").toString()
    }

    private fun body(ex: HttpExchange) = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }

    private fun send(ex: HttpExchange, status: Int, body: String) = send(ex, status, body.toByteArray(), "application/json")

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
