package com.lorvivia.doghealthjournal

import android.location.Location
import android.location.LocationManager
import android.os.Looper

import com.facebook.react.bridge.Promise

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the launcher, the JavaScript caller and the GPS for the tests and the start.
 */
internal const val WALK_START = 1_750_000_000_000L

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
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedService,
  ).create().startCommand(0, 1)

internal fun fix(time: Long, latitude: Double, accuracy: Float? = null, speed: Float? = null) =
  Location(LocationManager.GPS_PROVIDER).apply {
    this.time = time
    elapsedRealtimeNanos = time * 1_000_000L
    this.latitude = latitude
    longitude = 13.4
    accuracy?.let { this.accuracy = it }
    speed?.let { this.speed = it }
  }

internal fun deliver(vararg fixes: Location) {
  val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
  shadowOf(manager).simulateLocation(LocationManager.GPS_PROVIDER, *fixes)
  shadowOf(Looper.getMainLooper()).idle()
}
