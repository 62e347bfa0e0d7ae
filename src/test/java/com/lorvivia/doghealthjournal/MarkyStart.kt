package com.lorvivia.doghealthjournal

import android.Manifest

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: opens the app as the launcher does, then makes the JavaScript side's calls
 * for one walk and prints what each promise settles with.
 */
@RunWith(RobolectricTestRunner::class)
class MarkyStart {
  @Test
  fun walk() {
    val activity = openApp()
    shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val module = activity.walkModule()
    fun show(name: String, method: (com.facebook.react.bridge.Promise) -> Unit) =
      call(method).also { println("$name -> ${it.code ?: it.value}") }

    show("start") { module.start("walk-1", WALK_START.toDouble(), it) }
    runService()
    deliver(fix(WALK_START + 1_000L, 52.5200, accuracy = 4.5f, speed = 1.2f))
    deliver(fix(WALK_START + 6_000L, 52.5203))
    show("getStatus") { module.getStatus(it) }
    val points = show("getPending") { module.getPending("walk-1", it) }.value as List<*>
    val first = (points.first() as Map<*, *>)["sequence"] as Double
    show("acknowledge") { module.acknowledge("walk-1", first, it) }
    show("getPending") { module.getPending("walk-1", it) }
    show("stop") { module.stop(it) }
    show("getStatus") { module.getStatus(it) }
  }
}
