/*
 * Hosts the Compose app and feeds it two live inputs held in Compose state: a compass heading from
 * the rotation-vector sensor and the latest GPS or network fix. Each write to these values
 * recomposes PilzTrackerApp. onCreate does four things in order: it reads a spot id from the
 * launching intent, schedules the periodic worker, asks for any missing location permissions (and
 * notification permission from Android 13), and sets the content. Sensor and location listeners
 * are registered in onResume and removed in onPause, so they run only while the activity is in the
 * foreground.
 */
package com.quaderia.pilztracker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.quaderia.pilztracker.ui.theme.PilzTrackerTheme
import com.quaderia.pilztracker.ui.theme.ThemePreferences
import com.quaderia.pilztracker.util.NotificationHelper
import com.quaderia.pilztracker.worker.PilzSproutWorker

class MainActivity : ComponentActivity(), SensorEventListener, LocationListener {

    /**
     * Heading in degrees, 0 up to below 360, clockwise from north, written by onSensorChanged; it
     * stays 0 until the first sensor event.
     */
    private var deviceHeading by mutableFloatStateOf(0f)
    /**
     * Latitude to longitude of the latest fix. It stays null until a last known location or the
     * first update arrives, which the screens read as "no position yet".
     */
    private var userLocation by mutableStateOf<Pair<Double, Double>?>(null)
    /**
     * Spot to open on start; set from the launching intent and replaced by onNewIntent when a
     * later intent carries an id.
     */
    private var spotIdToNavigate by mutableStateOf<String?>(null)

    /**
     * Runs whatever the user answered, because startLocationUpdates checks the grants itself and
     * returns when both location permissions are denied.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        startLocationUpdates()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        spotIdToNavigate = intent.getStringExtra(NotificationHelper.EXTRA_SPOT_ID)
        // Runs on every onCreate, so a recreated activity calls it again.
        PilzSproutWorker.schedulePeriodicCheck(this)

        val wanted = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // POST_NOTIFICATIONS is requested only from API 33 (TIRAMISU) on, the first level where it
        // is a runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted += Manifest.permission.POST_NOTIFICATIONS
        val missing = wanted.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Only ungranted permissions are requested; when nothing is missing no dialog appears and
        // location starts from onResume alone.
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())

        setContent {
            // The stored theme mode is read once and remembered. onThemeModeChange both persists
            // the new mode and updates this state, so the theme switches at once and survives a
            // restart.
            var mode by remember { mutableStateOf(ThemePreferences.getThemeMode(this)) }
            PilzTrackerTheme(mode) {
                PilzTrackerApp(
                    deviceHeading = deviceHeading,
                    userLocation = userLocation,
                    currentThemeMode = mode,
                    onThemeModeChange = {
                        ThemePreferences.setThemeMode(this, it)
                        mode = it
                    },
                    initialSpotIdToNavigate = spotIdToNavigate
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra keeps the current target rather than clearing it.
        intent.getStringExtra(NotificationHelper.EXTRA_SPOT_ID)?.let { spotIdToNavigate = it }
    }

    override fun onResume() {
        super.onResume()
        val sensorManager = getSystemService(SensorManager::class.java)
        // Without a rotation-vector sensor no listener is registered, and deviceHeading keeps its
        // last value, initially 0.
        sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        // Needed on every resume because onPause removes the location updates.
        startLocationUpdates()
    }

    override fun onPause() {
        super.onPause()
        getSystemService(SensorManager::class.java)?.unregisterListener(this)
        getSystemService(LocationManager::class.java)?.removeUpdates(this)
    }

    private fun startLocationUpdates() {
        // Either fine or coarse location is enough; the method returns only when both are denied.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) return
        val locationManager = getSystemService(LocationManager::class.java) ?: return
        try {
            // Updates start as soon as a provider is switched on, even if it is off now.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in locationManager.allProviders }) {
                // Seeds the position from the cached fix so the UI need not wait for an update.
                // GPS comes first in the list, so when it has a cached fix userLocation is no
                // longer null and the network fix is skipped.
                if (userLocation == null) locationManager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
                // Requests updates at most every 2000 ms and only after a move of at least 1 m.
                locationManager.requestLocationUpdates(provider, 2000L, 1f, this)
            }
        } catch (e: SecurityException) {
            // Permission withdrawn meanwhile: the map keeps working without a position.
        }
    }

    override fun onLocationChanged(location: Location) {
        // Whichever provider reports last wins; fixes are not compared by accuracy.
        userLocation = location.latitude to location.longitude
    }

    override fun onSensorChanged(event: SensorEvent) {
        val rotation = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
        // getOrientation puts the azimuth in radians from -π to π in element 0. Adding 360 before
        // the modulo maps negative angles into range, so -90° becomes 270°.
        deviceHeading = ((Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0).toFloat()
    }

    /**
     * Accuracy changes are ignored; headings are used as they come.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
