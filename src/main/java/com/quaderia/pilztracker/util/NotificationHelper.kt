/*
 * Posts a sprout alarm for one spot whose tap opens MainActivity with the spot's id. It checks the
 * notification permission first and makes sure the channel exists. It then builds the tap intent
 * and the notification, both keyed by the hash of the spot id.
 */
package com.quaderia.pilztracker.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.quaderia.pilztracker.MainActivity

object NotificationHelper {
    const val CHANNEL_ID = "pilz_sprout_alarm"
    /** Intent extra with the id of the spot that MainActivity opens in the compass. */
    const val EXTRA_SPOT_ID = "navigate_to_spot_id"

    /**
     * Posts the sprout alarm for one spot. Tapping it opens MainActivity on that spot. Without the
     * notification permission (Android 13+) nothing is posted.
     */
    fun sendSproutNotification(
        context: Context,
        spotId: String,
        spotName: String,
        speciesName: String,
        score: Int,
        recommendedAction: String
    ) {
        // On Android 13 and later a missing POST_NOTIFICATIONS grant makes the call return without
        // posting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every call is harmless: re-creating an existing id keeps the
            // user's channel settings and only refreshes its name and description.
            val channel = NotificationChannel(CHANNEL_ID, "Sprout-Radar Pilz-Alarm", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Meldet, wenn an deinen Fundstellen Pilze wachsen dürften"
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }

        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_SPOT_ID, spotId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using the spot id hash as request code keeps a separate pending intent per spot, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the alarm is posted again.
        val pendingIntent = PendingIntent.getActivity(
            context, spotId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // A score of 82 for a spot named Waldrand gives the title "🍄 Pilz-Alarm (82%): Waldrand";
        // the expanded text adds the recommended action below the species.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("🍄 Pilz-Alarm ($score%): $spotName")
            .setContentText(speciesName)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$speciesName\n$recommendedAction"))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // The same hash as id means a new alarm for a spot replaces its earlier notification
        // instead of adding another.
        NotificationManagerCompat.from(context).notify(spotId.hashCode(), notification)
    }
}
