package com.lorvivia.doghealthjournal

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import com.facebook.react.bridge.Promise

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

import java.io.File

// Plays the launcher, the JavaScript caller and the GPS for the tests and the start.

internal const val WALK_START = 1_750_000_000_000L

internal val app get() = RuntimeEnvironment.getApplication()

internal val diagnosticsFile get() = File(app.filesDir, "marky-walk-location-diagnostics.jsonl")

internal fun diagnostics() = diagnosticsFile.readText()

internal class RecordedPromise : Promise {
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String, throwable: Throwable?) {
    this.code = code
  }
}

internal fun call(method: (Promise) -> Unit) = RecordedPromise().also(method)

internal fun openApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

internal fun MainActivity.walkModule() =
  reactActivityDelegate.currentReactContext!!.getNativeModule("MarkyWalkLocation") as MarkyWalkLocationModule

/** Runs the service with the intent that the module last sent. */
internal fun runService(): ServiceController<MarkyWalkLocationService> =
  Robolectric.buildService(
    MarkyWalkLocationService::class.java,
    shadowOf(app).nextStartedService,
  ).create().startCommand(0, 1)

/** Starts walk-1 with the location permission granted, as JavaScript does, and runs its service. */
internal fun startWalk(module: MarkyWalkLocationModule): ServiceController<MarkyWalkLocationService> {
  shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
  call { module.start("walk-1", WALK_START.toDouble(), it) }
  return runService()
}

private var fixCount = 0L

/** A GPS fix; each one is 10 s of elapsed time after the last, whatever its wall-clock time. */
internal fun fix(time: Long, latitude: Double, accuracy: Float? = null, speed: Float? = null) =
  Location(LocationManager.GPS_PROVIDER).apply {
    this.time = time
    elapsedRealtimeNanos = ++fixCount * 10_000_000_000L
    this.latitude = latitude
    longitude = 13.4
    accuracy?.let { this.accuracy = it }
    speed?.let { this.speed = it }
  }

internal fun deliver(vararg fixes: Location) {
  shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(LocationManager.GPS_PROVIDER, *fixes)
  shadowOf(Looper.getMainLooper()).idle()
}
