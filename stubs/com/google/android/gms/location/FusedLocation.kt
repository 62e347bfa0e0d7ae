// Replacement for Play services' fused location provider, with only the members the app calls: it
// takes its fixes from android.location.LocationManager's GPS provider instead of the Play services app.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

// The priorities share their values with the platform request's qualities.
object Priority {
  const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(internal val request: android.location.LocationRequest) {
  class Builder(priority: Int, intervalMillis: Long) {
    private val builder = android.location.LocationRequest.Builder(intervalMillis).setQuality(priority)

    fun setMinUpdateIntervalMillis(millis: Long) = apply { builder.setMinUpdateIntervalMillis(millis) }

    fun setMaxUpdateDelayMillis(millis: Long) = apply { builder.setMaxUpdateDelayMillis(millis) }

    fun setMinUpdateDistanceMeters(meters: Float) = apply { builder.setMinUpdateDistanceMeters(meters) }

    // The platform never holds a fix back for a better one, so there is nothing to set.
    fun setWaitForAccurateLocation(wait: Boolean) = this

    fun build() = LocationRequest(builder.build())
  }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
  open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
  fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
  private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
  private val listeners = HashMap<LocationCallback, LocationListener>()

  fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
    val listener = object : LocationListener {
      override fun onLocationChanged(location: Location) = onLocationChanged(listOf(location))

      override fun onLocationChanged(locations: List<Location>) = callback.onLocationResult(LocationResult(locations))
    }
    val handler = Handler(looper)
    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.request, handler::post, listener)
    // A new request for the same callback replaces the old one.
    listeners.put(callback, listener)?.let(manager::removeUpdates)
  }

  fun removeLocationUpdates(callback: LocationCallback) {
    listeners.remove(callback)?.let(manager::removeUpdates)
  }
}
