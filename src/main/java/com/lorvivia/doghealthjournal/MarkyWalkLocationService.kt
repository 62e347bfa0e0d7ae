/*
 * Runs as a foreground service that keeps recording location fixes for the active walk behind an
 * ongoing notification. A start command checks for a walk id, a start time and an active state. It
 * then posts the notification, takes a partial wake lock and registers the callback, which
 * filters, sorts and appends each batch of fixes to MarkyWalkLocationStore. A stop command, a
 * missing permission or a security error runs stopCollector, which undoes those steps and stops
 * the service. The receivingUpdates flag prevents duplicate registration.
 */
package com.lorvivia.doghealthjournal

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class MarkyWalkLocationService : Service() {
  companion object {
    const val ACTION_START = "com.lorvivia.doghealthjournal.action.START_WALK_LOCATION"
    const val ACTION_STOP = "com.lorvivia.doghealthjournal.action.STOP_WALK_LOCATION"
    const val EXTRA_WALK_ID = "walkId"
    const val EXTRA_WALK_START_TIME = "walkStartTime"

    private const val CHANNEL_ID = "marky-active-walk"
    private const val NOTIFICATION_ID = 7341
  }

  private val locationClient: FusedLocationProviderClient by lazy {
    LocationServices.getFusedLocationProviderClient(this)
  }
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * Set only after the request succeeds, and cleared on every teardown path.
   */
  private var receivingUpdates = false

  private val callback = object : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
      // The walk id is read from the store on each result, so fixes are discarded once the store
      // returns no active walk id.
      val walkId = MarkyWalkLocationStore.activeWalkId(this@MarkyWalkLocationService) ?: return
      val walkStartTime = MarkyWalkLocationStore.activeWalkStartTime(this@MarkyWalkLocationService)
      result.locations
        .asSequence()
        .filter { location -> location.time >= walkStartTime - 5_000L }
        .sortedBy { it.time }
        .forEach { location ->
          MarkyWalkLocationStore.append(this@MarkyWalkLocationService, walkId, location)
        }
    }
  }

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopCollector()
      return START_NOT_STICKY
    }

    // A sticky restart delivers a null intent, so the walk id and start time fall back to the
    // stored values.
    val walkId = intent?.getStringExtra(EXTRA_WALK_ID)
      ?: MarkyWalkLocationStore.activeWalkId(this)
    // A missing extra reads as 0L, which takeIf turns into null so that the stored start time is
    // used.
    val walkStartTime = intent?.getLongExtra(EXTRA_WALK_START_TIME, 0L)
      ?.takeIf { it > 0L }
      ?: MarkyWalkLocationStore.activeWalkStartTime(this)

    if (walkId.isNullOrBlank() || walkStartTime <= 0L || !MarkyWalkLocationStore.isActive(this)) {
      stopSelf()
      return START_NOT_STICKY
    }

    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Dog walk in progress")
      .setContentText("Marky is recording your route while the phone is locked.")
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build()

    // Must follow soon after startForegroundService, or the system treats the service as failing
    // to enter the foreground.
    startForeground(NOTIFICATION_ID, notification)
    acquireWakeLock()
    requestLocationUpdates(walkId)
    // START_STICKY asks the system to recreate the service after it is killed, which leads to the
    // null-intent path above.
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onTaskRemoved(rootIntent: Intent?) {
    MarkyWalkLocationStore.recordDiagnostic(this, "app_task_removed")
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    // Teardown also runs here for destruction not begun by stopCollector, so the callback and the
    // wake lock are not left behind.
    locationClient.removeLocationUpdates(callback)
    receivingUpdates = false
    releaseWakeLock()
    MarkyWalkLocationStore.recordDiagnostic(this, "collector_destroyed")
    super.onDestroy()
  }

  private fun requestLocationUpdates(walkId: String) {
    if (receivingUpdates) return
    if (
      ActivityCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION,
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      MarkyWalkLocationStore.recordDiagnostic(this, "collector_permission_missing", walkId)
      stopCollector()
      return
    }

    // Requests high accuracy every 3 s, no faster than every 1.5 s, batched for up to 5 s, and
    // only after 3 m of movement.
    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 3_000L)
      .setMinUpdateIntervalMillis(1_500L)
      .setMaxUpdateDelayMillis(5_000L)
      .setMinUpdateDistanceMeters(3f)
      .setWaitForAccurateLocation(false)
      .build()

    try {
      // Results are delivered on the main looper, so the callback runs on the main thread.
      locationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
      receivingUpdates = true
      MarkyWalkLocationStore.recordDiagnostic(this, "collector_started", walkId)
    } catch (_error: SecurityException) {
      MarkyWalkLocationStore.recordDiagnostic(this, "collector_security_error", walkId)
      stopCollector()
    }
  }

  private fun stopCollector() {
    locationClient.removeLocationUpdates(callback)
    receivingUpdates = false
    releaseWakeLock()
    MarkyWalkLocationStore.recordDiagnostic(this, "collector_stopped")
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private fun acquireWakeLock() {
    val powerManager = getSystemService(POWER_SERVICE) as PowerManager
    if (wakeLock?.isHeld == true) return
    wakeLock = powerManager.newWakeLock(
      PowerManager.PARTIAL_WAKE_LOCK,
      "Marky::ActiveWalkLocation",
    ).apply {
      // Without reference counting, a single release frees the lock.
      setReferenceCounted(false)
      acquire()
    }
  }

  private fun releaseWakeLock() {
    if (wakeLock?.isHeld == true) wakeLock?.release()
    wakeLock = null
  }

  private fun createNotificationChannel() {
    val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Active walk tracking",
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = "Keeps an active Marky walk recording when the phone is locked."
      setShowBadge(false)
    }
    manager.createNotificationChannel(channel)
  }
}
