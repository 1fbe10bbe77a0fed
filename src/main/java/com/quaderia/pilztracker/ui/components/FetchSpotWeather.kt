/*
 * Loads historical climate for a spot from the current latitude, longitude and date states, then
 * publishes the result and clears the loading flag on the main thread. On any exception the
 * weather state keeps its old value and only the loading flag is cleared.
 */
package com.quaderia.pilztracker.ui.components

import androidx.compose.runtime.MutableState

import com.quaderia.pilztracker.model.WeatherSummary
import com.quaderia.pilztracker.util.WeatherService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * isFetchingWeather is only ever set to false here, on both the success and the failure path.
 */
internal suspend fun fetchSpotWeather(
    spotLat: MutableState<Double>,
    spotLon: MutableState<Double>,
    spotDate: MutableState<String>,
    weatherData: MutableState<WeatherSummary?>,
    isFetchingWeather: MutableState<Boolean>
) {
    try {
        // The states are read once, so later edits do not change this request.
        val climateData = WeatherService.fetchHistoricalClimate(
            lat = spotLat.value,
            lon = spotLon.value,
            dateFormatted = spotDate.value
        )
        // State is written on the main thread; the weather call itself switches to the IO
        // dispatcher.
        withContext(Dispatchers.Main) {
            weatherData.value = climateData
            isFetchingWeather.value = false
        }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) { isFetchingWeather.value = false }
    }
}
