/*
 * Fetches daily weather from the Open-Meteo archive and forecast APIs over blocking
 * HttpURLConnection on Dispatchers.IO and reduces each response to a small summary of rain totals,
 * temperature and soil moisture. Both methods build a query URL, read the "daily" arrays where the
 * last entry is the target day or today, and sum or pick entries by index from that end. Any
 * thrown exception, non-200 status or too-short array makes a method return its own constant
 * fallback instead of failing, so callers always get a value.
 */
package com.quaderia.pilztracker.util

import com.quaderia.pilztracker.model.WeatherSummary
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Stateless apart from hostOverride, so both methods can run concurrently from any coroutine.
 */
object WeatherService {

    /** Base URL that replaces both Open-Meteo hosts (archive and forecast), e.g. a local stand-in; null uses the real hosts. */
    @Volatile
    var hostOverride: String? = null

    /**
     * Requests the eight days from seven days before the target through the target (both ends
     * inclusive), so the target day is the last array entry.
     */
    suspend fun fetchHistoricalClimate(lat: Double, lon: Double, dateFormatted: String): WeatherSummary = withContext(Dispatchers.IO) {
        // Returned on every failure path, including malformed dates, timeouts and JSON lookups
        // that throw.
        val fallback = WeatherSummary(4.5, 18.2, 34.0, 15.8, 45)
        try {
            // dateFormatted is dd.MM.yyyy format (e.g. 04.07.2026)
            val parts = dateFormatted.split(".")
            // A missing dot gives fewer parts; non-numeric parts make toInt throw and an
            // impossible date such as 31.02 makes LocalDate.of throw, both ending in the fallback.
            if (parts.size != 3) return@withContext fallback
            val day = parts[0].toInt()
            val month = parts[1].toInt()
            val year = parts[2].toInt()

            val targetDate = LocalDate.of(year, month, day)
            val sevenDaysAgo = targetDate.minusDays(7)

            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            val startDate = sevenDaysAgo.format(formatter)
            val endDate = targetDate.format(formatter)

            // Open-Meteo Historical Archive API endpoint
            val urlStr = "${hostOverride ?: "https://archive-api.open-meteo.com"}/v1/archive?" +
                    "latitude=$lat&longitude=$lon" +
                    "&start_date=$startDate&end_date=$endDate" +
                    "&daily=temperature_2m_mean,precipitation_sum,soil_moisture_0_to_7cm_mean" +
                    "&timezone=auto"

            val url = URL(urlStr)
            // Each timeout is 3000 ms, so a dead host fails within seconds with an exception that
            // the catch turns into the fallback.
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.setRequestProperty("User-Agent", "PilzTracker-Pro-App/1.2")

            // Any other status skips parsing and falls through to the fallback.
            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                val daily = json.getJSONObject("daily")
                val precipArray = daily.getJSONArray("precipitation_sum")
                val tempArray = daily.getJSONArray("temperature_2m_mean")
                val moistureArray = daily.optJSONArray("soil_moisture_0_to_7cm_mean")

                // Precipitation length drives all indexing; a shorter temperature or moisture
                // array makes getDouble throw and yields the fallback.
                val len = precipArray.length()
                if (len > 0) {
                    // Precipitation on the target date itself
                    val lastDayRain = precipArray.getDouble(len - 1)

                    // Sum the 3 days before the target date (or available)
                    var rain3 = 0.0
                    // With the usual 8 entries this sums indices 4, 5 and 6, the three days before
                    // the target; with 3 or fewer entries it sums everything except the last.
                    val startIdx3 = if (len > 3) len - 4 else 0
                    for (i in startIdx3 until len - 1) {
                        rain3 += precipArray.getDouble(i)
                    }

                    // Sum all days before the target date
                    var rain7 = 0.0
                    // With 8 entries this sums indices 0 through 6, the seven days before the
                    // target, excluding the target itself.
                    for (i in 0 until len - 1) {
                        rain7 += precipArray.getDouble(i)
                    }

                    val avgTemp = tempArray.getDouble(len - 1)
                    // The value is treated as a fraction, scaled to percent, truncated and
                    // clamped, e.g. 0.317 gives 31 and 0.05 gives 5, raised to 15.
                    val soilPct = if (moistureArray != null && moistureArray.length() > 0) {
                        (moistureArray.getDouble(len - 1) * 100.0).toInt().coerceIn(15, 85)
                    } else {
                        42
                    }

                    return@withContext WeatherSummary(lastDayRain, rain3, rain7, avgTemp, soilPct)
                }
            }
        } catch (e: Exception) {
            // Fall back to default values on any failure
        }
        fallback
    }

    /**
     * Requests seven past days plus today, normally 8 daily entries with today last.
     */
    suspend fun fetchRecentWeather(lat: Double, lon: Double): RecentWeatherObservation = withContext(Dispatchers.IO) {
        val fallback = RecentWeatherObservation(
            rainPast3DaysMm = 16.5,
            rainPast7DaysMm = 38.0,
            currentAvgTempCelsius = 16.2,
            minTempPast48hCelsius = 8.5,
            currentSoilMoisturePercent = 48
        )
        try {
            // past_days=7 gives last 7 days of actual weather. forecast_days=1 gives today.
            val urlStr = "${hostOverride ?: "https://api.open-meteo.com"}/v1/forecast?" +
                    "latitude=$lat&longitude=$lon" +
                    "&past_days=7&forecast_days=1" +
                    "&daily=temperature_2m_mean,temperature_2m_min,precipitation_sum,soil_moisture_0_to_7cm_mean" +
                    "&timezone=auto"

            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            connection.setRequestProperty("User-Agent", "PilzTracker-Pro-App/1.2")

            if (connection.responseCode == 200) {
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                val daily = json.getJSONObject("daily")
                val precipArray = daily.getJSONArray("precipitation_sum")
                val tempMeanArray = daily.getJSONArray("temperature_2m_mean")
                val tempMinArray = daily.getJSONArray("temperature_2m_min")
                val moistureArray = daily.optJSONArray("soil_moisture_0_to_7cm_mean")

                val len = precipArray.length()
                // At least 7 entries are needed because the sums below read back to index len - 4
                // and the minimum reads len - 2.
                if (len >= 7) {
                    // Sum precipitation of the last 4 days: the 3 past days plus today
                    var rain3d = 0.0
                    // With 8 entries this covers indices 4 through 7, so today's rain is included,
                    // unlike the historical method.
                    for (i in (len - 4) until len) rain3d += precipArray.getDouble(i)

                    var rain7d = 0.0
                    // Sums all returned days: the 7 past days plus today with past_days=7.
                    for (i in 0 until len) rain7d += precipArray.getDouble(i) // all available days

                    // Today's mean from the last entry: the current temperature, not a 7-day average.
                    val avgTempToday = tempMeanArray.getDouble(len - 1)

                    // Lower of today's and yesterday's daily minimum, e.g. 9.1 and 6.4 give 6.4.
                    val minTempPast48h = minOf(tempMinArray.getDouble(len - 1), tempMinArray.getDouble(len - 2))

                    // Same scaling and 15 to 85 clamp as the historical method, but 45 when
                    // moisture data is absent.
                    val soilPct = if (moistureArray != null && moistureArray.length() > 0) {
                        (moistureArray.getDouble(len - 1) * 100.0).toInt().coerceIn(15, 85)
                    } else {
                        45
                    }

                    return@withContext RecentWeatherObservation(
                        rainPast3DaysMm = rain3d,
                        rainPast7DaysMm = rain7d,
                        currentAvgTempCelsius = avgTempToday,
                        minTempPast48hCelsius = minTempPast48h,
                        currentSoilMoisturePercent = soilPct
                    )
                }
            }
        } catch (e: Exception) {
            // Fall back to default values on any failure
        }
        // Reached on a non-200 status, fewer than 7 entries, or any caught exception.
        fallback
    }
}
