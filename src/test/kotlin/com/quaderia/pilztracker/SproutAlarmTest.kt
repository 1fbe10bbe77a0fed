package com.quaderia.pilztracker

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.util.NotificationHelper
import com.quaderia.pilztracker.util.RecentWeatherObservation
import com.quaderia.pilztracker.util.SproutPredictor
import com.quaderia.pilztracker.util.WeatherService
import com.quaderia.pilztracker.worker.PilzSproutWorker
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SproutAlarmTest {
    private val app = AppRule()
    private val compose = appComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(compose)

    private fun notifications(): List<Notification> =
        shadowOf(app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun theRadarScoresEachSpotFromTheStandInWeatherAndThePushTestAlarmsForTheBestSpot() {
        app.launch()
        compose.onNodeWithContentDescription("Menü").performClick()
        compose.onNodeWithText("🔮 Sprout-Radar öffnen").performClick()
        compose.waitFor { compose.onAllNodesWithTextCount("Diesen Spot anpeilen") > 0 }

        val spots = MushroomRepository.getAllSpots()
        val best = spots.map { SproutPredictor.evaluateSpot(it, runBlocking { WeatherService.fetchRecentWeather(it.latitude, it.longitude) }) }
            .maxBy { it.score.totalScorePercent }
        compose.onNodeWithText("${best.spot.name}: ${best.score.totalScorePercent} %").assertExists()
        assertTrue(app.server.requests.any { it.startsWith("/v1/forecast?latitude=${best.spot.latitude}&longitude=${best.spot.longitude}&past_days=7") })

        compose.onNodeWithText("🔔 Push-Alarm jetzt testen").performClick()
        val sample = SproutPredictor.evaluateAllSpots(spots, RecentWeatherObservation(22.0, 38.5, 16.5, 8.5, 52)).first()
        assertEquals("🍄 Pilz-Alarm (${sample.score.totalScorePercent}%): ${sample.spot.name}", notifications().single().title())
    }

    @Test
    fun theWorkerAlarmsAfterWetWeatherAndStaysQuietAfterDryWeather() {
        val saved = TimeZone.getDefault()
        try {
            // A zone where it is noon now, inside the worker's hours.
            val offset = (12 - ZonedDateTime.now(ZoneOffset.UTC).hour).let { if (it > 12) it - 24 else it }
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
            val today = SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(Date())
            val steinpilz = MushroomRepository.getSpotById("spot-steinpilz-2026")!!
            MushroomRepository.replaceAllSpots(listOf(steinpilz.copy(id = "mine", name = "Mein Fichtenhang", dateFormatted = today)), app.context)
            val worker = TestListenableWorkerBuilder<PilzSproutWorker>(app.context).build()

            app.server.rainMmPerDay = 10.0
            assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
            assertTrue(notifications().single().title()!!.endsWith("Mein Fichtenhang"))

            (app.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
            app.server.rainMmPerDay = 0.0
            assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
            assertEquals(0, notifications().size)
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun tappingTheAlarmOpensTheCompassOnItsSpot() {
        NotificationHelper.sendSproutNotification(app.context, "spot-marone-2025", "Maronen-Plantage am Holzabfuhrweg", "Maronen-Röhrling", 88, "Los!")
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        app.launch(tap)
        compose.onNodeWithText("🌰 Maronen-Plantage am Holzabfuhrweg").assertExists()
        compose.onNodeWithText("📡 Warte auf GPS-Signal…", substring = true).assertExists()
    }
}
