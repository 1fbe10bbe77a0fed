/*
 * Periodically scores every saved mushroom spot against recent weather at its own location and
 * posts one notification for the best spot that qualifies. The companion schedules the job as a
 * single unique 12-hour task, and it also offers an immediate test path that uses fixed sample
 * weather. doWork reloads the repository from disk before reading spots, fetches weather spot by
 * spot, sorts the predictions by score and notifies at most once per run. Any exception turns the
 * run into a retry.
 */
package com.quaderia.pilztracker.worker

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.quaderia.pilztracker.data.MushroomRepository
import com.quaderia.pilztracker.util.NotificationHelper
import com.quaderia.pilztracker.util.RecentWeatherObservation
import com.quaderia.pilztracker.util.SproutPredictor
import com.quaderia.pilztracker.util.WeatherService

import java.util.Calendar
import java.util.concurrent.TimeUnit

class PilzSproutWorker(
    private val appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * This unique name makes repeated schedule calls resolve to one job instead of stacking
         * duplicate periodic runs.
         */
        private const val WORK_NAME = "pilz_sprout_periodic_worker"

        /**
         * Registers the background checking process into Android's job queue.
         * Policy is KEEP so it doesn't replace existing runs.
         */
        fun schedulePeriodicCheck(context: Context) {
            // A connection is required because doWork fetches weather over the network for each
            // spot.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            // Together with the hour check in doWork, a run that lands outside the daytime window
            // does nothing and waits for the next period.
            val workRequest = PeriodicWorkRequestBuilder<PilzSproutWorker>(
                12,
                TimeUnit.HOURS
            )
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                workRequest
            )
        }

        /**
         * Runs a local prediction with sample weather right now and sends a test notification.
         */
        fun triggerImmediateTest(context: Context) {
            // Pick the best-scoring spot in the real database, fallback to simulated sprout alarm
            val spots = MushroomRepository.getAllSpots()

            // This path never calls loadFromDisk, so it sees only spots already held in memory.
            // With an empty list it falls through to the demo notification.
            val testObservation = RecentWeatherObservation(22.0, 38.5, 16.5, 8.5, 52)

            val bestPrediction = SproutPredictor.evaluateAllSpots(spots, testObservation)
                .maxByOrNull { it.score.totalScorePercent }
            // If evaluateAllSpots yields no prediction but spots exist, the first spot is used,
            // and the score below then defaults to 88.
            val bestSpot = bestPrediction?.spot ?: spots.firstOrNull()

            if (bestSpot != null) {
                NotificationHelper.sendSproutNotification(
                    context = context,
                    spotId = bestSpot.id,
                    spotName = bestSpot.name,
                    speciesName = bestSpot.category.germanName,
                    score = bestPrediction?.score?.totalScorePercent ?: 88,
                    recommendedAction = "38 mm Regen vor 4 Tagen + 16,5 °C milde Waldwärme! Bedingungen sind ideal."
                )
            } else {
                // Simulated sprout notification
                NotificationHelper.sendSproutNotification(
                    context = context,
                    spotId = "demo-test",
                    spotName = "Steinpilz-Nest im Fichtenhain",
                    speciesName = "Steinpilz (Herrenpilz)",
                    score = 92,
                    recommendedAction = "Test-Alarm: 35 mm Niederschlag + optimale 17 °C Bodenwärme!"
                )
            }
        }
    }

    override suspend fun doWork(): Result {
        return try {
            // Only check between 6:00 and 22:00
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            // 6..21 covers 6:00 through 21:59. Runs outside this window still report success, so
            // they are not retried.
            if (hour in 6..21) {
                // Ensure local disk database is loaded into memory
                MushroomRepository.loadFromDisk(appContext)
                val spots = MushroomRepository.getAllSpots()
                
                // Returning early here skips every network call when no spots are saved.
                if (spots.isEmpty()) return Result.success()

                // Recent weather at each spot's own place (the run requires a network)
                val predictions = spots
                    .map { SproutPredictor.evaluateSpot(it, WeatherService.fetchRecentWeather(it.latitude, it.longitude)) }
                    .sortedByDescending { it.score.totalScorePercent }
                
                // Check if any spot triggered an alarm threshold
                val triggeredPrediction = predictions.find { it.isAlarmTriggered || it.score.totalScorePercent >= SproutPredictor.ALARM_THRESHOLD_PERCENT }

                if (triggeredPrediction != null) {
                    NotificationHelper.sendSproutNotification(
                        context = appContext,
                        spotId = triggeredPrediction.spot.id,
                        spotName = triggeredPrediction.spot.name,
                        speciesName = triggeredPrediction.spot.displaySpeciesName,
                        score = triggeredPrediction.score.totalScorePercent,
                        recommendedAction = "${triggeredPrediction.recommendedAction} (Score: ${triggeredPrediction.score.totalScorePercent}%)"
                    )
                }
            }

            Result.success()
        } catch (e: Exception) {
            // Network, disk or prediction errors all end up here.
            e.printStackTrace()
            // Retry asks WorkManager to rerun this work with backoff instead of waiting for the
            // next 12-hour period.
            Result.retry()
        }
    }
}
