/*
 * Exposes walk location tracking to JavaScript as the MarkyWalkLocation module. start and stop
 * update the active walk in MarkyWalkLocationStore before sending the matching intent to
 * MarkyWalkLocationService, so the service sees the new state when it handles the command.
 * Recorded points are read with getPending, and the highest sequence handled is then passed to
 * acknowledge. Every method settles its promise, either resolving it or rejecting it with its own
 * error code.
 */
package com.lorvivia.doghealthjournal

import android.content.Intent

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class MarkyWalkLocationModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "MarkyWalkLocation"

  @ReactMethod
  fun start(walkId: String, walkStartTime: Double, promise: Promise) {
    try {
      // JavaScript numbers arrive as Double, and toLong drops any fraction, so 1500.7 becomes
      // 1500.
      val parsedWalkStartTime = walkStartTime.toLong()
      // The active walk must be stored first, because the service stops itself unless the store
      // reports an active walk.
      MarkyWalkLocationStore.setActiveWalk(reactContext, walkId, parsedWalkStartTime)
      val intent = Intent(reactContext, MarkyWalkLocationService::class.java).apply {
        action = MarkyWalkLocationService.ACTION_START
        putExtra(MarkyWalkLocationService.EXTRA_WALK_ID, walkId)
        putExtra(MarkyWalkLocationService.EXTRA_WALK_START_TIME, parsedWalkStartTime)
      }
      // A service started this way must call startForeground promptly, and it does so only for a
      // valid active walk.
      ContextCompat.startForegroundService(reactContext, intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("MARKY_LOCATION_START_FAILED", error)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    try {
      // Clearing comes before the stop intent, so the service callback, which reads the active
      // walk id on each result, sees the cleared state.
      MarkyWalkLocationStore.clearActiveWalk(reactContext)
      val intent = Intent(reactContext, MarkyWalkLocationService::class.java).apply {
        action = MarkyWalkLocationService.ACTION_STOP
      }
      reactContext.startService(intent)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("MARKY_LOCATION_STOP_FAILED", error)
    }
  }

  @ReactMethod
  fun getPending(walkId: String, promise: Promise) {
    try {
      val pointArray = Arguments.createArray()
      MarkyWalkLocationStore.pending(reactContext, walkId).forEach { location ->
        val point = Arguments.createMap().apply {
          // The bridge map has no long type, so Long values go over as Double, which is exact up
          // to 2^53.
          putDouble("sequence", location.sequence.toDouble())
          putDouble("latitude", location.latitude)
          putDouble("longitude", location.longitude)
          putDouble("timestamp", location.timestamp.toDouble())
          if (location.accuracy == null) {
            putNull("accuracy")
          } else {
            putDouble("accuracy", location.accuracy.toDouble())
          }
          if (location.speed == null) {
            putNull("speed")
          } else {
            putDouble("speed", location.speed.toDouble())
          }
        }
        pointArray.pushMap(point)
      }
      promise.resolve(pointArray)
    } catch (error: Exception) {
      promise.reject("MARKY_LOCATION_READ_FAILED", error)
    }
  }

  @ReactMethod
  fun acknowledge(walkId: String, throughSequence: Double, promise: Promise) {
    try {
      MarkyWalkLocationStore.acknowledge(reactContext, walkId, throughSequence.toLong())
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("MARKY_LOCATION_ACK_FAILED", error)
    }
  }

  @ReactMethod
  fun getStatus(promise: Promise) {
    try {
      val status = Arguments.createMap()
      // Status values are mapped by runtime type: any Number becomes a Double, and any type other
      // than Boolean or Number is sent as its toString text.
      MarkyWalkLocationStore.status(reactContext).forEach { (key, value) ->
        when (value) {
          null -> status.putNull(key)
          is Boolean -> status.putBoolean(key, value)
          is Number -> status.putDouble(key, value.toDouble())
          else -> status.putString(key, value.toString())
        }
      }
      promise.resolve(status)
    } catch (error: Exception) {
      promise.reject("MARKY_LOCATION_STATUS_FAILED", error)
    }
  }
}
