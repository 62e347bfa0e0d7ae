/*
 * Exercises the walk module as JavaScript calls it from the launcher-opened activity. Start queues
 * a service intent, and the service runs from that intent. Fixes then reach it on the main looper,
 * and getPending, acknowledge, getStatus and stop read or change what was stored. Promises are
 * recorded, not awaited, so each assertion reads the settled value straight after the call.
 */
package com.lorvivia.doghealthjournal

import android.os.Build
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MarkyWalkJobsTest {
  /**
   * Lazy, so the app opens only in tests that touch the module; JUnit builds a fresh instance for
   * each test.
   */
  private val module by lazy { openApp().walkModule() }

  /**
   * A rejection leaves value null, and the cast then fails the test instead of yielding an empty
   * list.
   */
  private fun pending(walkId: String = "walk-1") =
    call { module.getPending(walkId, it) }.value as List<*>

  @Test
  fun openingTheAppLoadsMainWithTheWalkModule() {
    val activity = openApp()
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    // The delegate's root view is a TextView holding the main component's name.
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
    assertEquals("main", root.text)
    assertEquals("MarkyWalkLocation", activity.walkModule().getName())
  }

  @Test
  fun backOnAndroid11SendsTheTaskToTheBackground() {
    val activity = openApp()
    // Forces the Android 11 branch of the back handling; the finally block restores SDK_INT even
    // if the call throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }

  @Test
  fun backOnAndroid12AndAboveTakesThePlatformDefault() {
    val activity = openApp()
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun startStoresTheWalkAndStartsTheService() {
    // The start time arrives as a Double; the intent extra checked below is WALK_START, so the 0.7
    // ms fraction is dropped.
    assertEquals(true, call { module.start("walk-1", WALK_START + 0.7, it) }.value)
    assertTrue(MarkyWalkLocationStore.isActive(app))
    assertEquals("walk-1", MarkyWalkLocationStore.activeWalkId(app))
    val intent = shadowOf(app).nextStartedService
    assertEquals(MarkyWalkLocationService::class.java.name, intent.component!!.className)
    assertEquals("walk-1", intent.getStringExtra(MarkyWalkLocationService.EXTRA_WALK_ID))
    assertEquals(WALK_START, intent.getLongExtra(MarkyWalkLocationService.EXTRA_WALK_START_TIME, 0L))
    assertTrue(diagnostics().contains("collector_requested"))
  }

  @Test
  fun recordingKeepsTheServiceInTheForegroundAndStoresFixes() {
    val service = startWalk(module).get()
    deliver(fix(WALK_START + 1_000L, 52.5200))
    deliver(fix(WALK_START + 6_000L, 52.5203))
    assertEquals(7341, shadowOf(service).lastForegroundNotificationId)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals(2, pending().size)
  }

  @Test
  fun getPendingReturnsTheWalksPointsBySequence() {
    startWalk(module)
    deliver(fix(WALK_START + 1_000L, 52.5200, accuracy = 4.5f, speed = 1.5f))
    deliver(fix(WALK_START + 6_000L, 52.5203))
    // A walk-2 point written straight to the store must not appear in walk-1's pending list.
    MarkyWalkLocationStore.append(app, "walk-2", fix(WALK_START + 9_000L, 48.0))
    val points = pending().map { it as Map<*, *> }
    assertEquals(listOf(52.5200, 52.5203), points.map { it["latitude"] })
    assertTrue((points[0]["sequence"] as Double) < (points[1]["sequence"] as Double))
    assertEquals(4.5, points[0]["accuracy"])
    assertEquals(1.5, points[0]["speed"])
    // The second fix set no accuracy, so its key is present with null; assertNull on speed passes
    // whether that key exists or not.
    assertTrue(points[1].containsKey("accuracy") && points[1]["accuracy"] == null)
    assertNull(points[1]["speed"])
  }

  @Test
  fun acknowledgeDropsPointsThroughTheSequence() {
    startWalk(module)
    deliver(fix(WALK_START + 1_000L, 52.5200))
    // An earlier fix arriving later takes the next sequence.
    deliver(fix(WALK_START + 500L, 52.5203))
    MarkyWalkLocationStore.append(app, "walk-2", fix(WALK_START + 500L, 48.0))
    // The first fix gets sequence (WALK_START + 1000) * 100, and the earlier-timed second one gets
    // that plus 1. Acknowledging through first + 0.9 therefore drops only the first, and the lower
    // walk-2 point survives because acknowledge is per walk.
    val first = (pending()[0] as Map<*, *>)["sequence"] as Double
    assertEquals(true, call { module.acknowledge("walk-1", first + 0.9, it) }.value)
    assertEquals(listOf(52.5203), pending().map { (it as Map<*, *>)["latitude"] })
    assertEquals(1, pending("walk-2").size)
    assertTrue(diagnostics().contains("points_acknowledged"))
  }

  @Test
  fun getStatusReportsTheCollector() {
    startWalk(module)
    deliver(fix(WALK_START + 1_000L, 52.5200, accuracy = 8f))
    deliver(fix(WALK_START + 6_000L, 52.5203, accuracy = 3f))
    val status = call { module.getStatus(it) }.value as Map<*, *>
    assertEquals(true, status["active"])
    assertEquals("walk-1", status["walkId"])
    // Counts come back as Doubles; lastAccuracy is the 3f of the newer fix, not the 8f.
    assertEquals(2.0, status["callbackCount"])
    assertEquals(3.0, status["lastAccuracy"])
    assertTrue((status["lastCallbackAt"] as Double) > 0.0)
  }

  @Test
  fun stopEndsTheWalkAndTheService() {
    val controller = startWalk(module)
    deliver(fix(WALK_START + 1_000L, 52.5200))
    assertEquals(true, call { module.stop(it) }.value)
    assertFalse(MarkyWalkLocationStore.isActive(app))
    // stop queues another service intent, which the test hands to the running service by hand with
    // start id 2.
    controller.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
    val service = shadowOf(controller.get())
    assertTrue(service.isStoppedBySelf)
    assertTrue(service.isForegroundStopped)
    assertTrue(service.notificationShouldRemoved)
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    deliver(fix(WALK_START + 6_000L, 52.5203))
    assertEquals(1, pending().size)
    assertTrue(diagnostics().contains("collector_stop_requested"))
  }
}
