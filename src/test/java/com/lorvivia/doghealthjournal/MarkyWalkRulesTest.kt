/*
 * Pins the rules under the module: which fixes a walk keeps, how sequences are assigned, and how
 * the points and diagnostics files are capped and cleaned. It also covers when the service refuses
 * to run and each method's reject code. Several tests write the store's files directly to set up
 * oversized, malformed or unreadable input.
 */
package com.lorvivia.doghealthjournal

import android.Manifest
import android.app.Service
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.io.File

@RunWith(RobolectricTestRunner::class)
class MarkyWalkRulesTest {
  private val module by lazy { openApp().walkModule() }
  private val pointsFile by lazy { File(app.filesDir, "marky-walk-location-points.jsonl") }

  /**
   * Reads the store directly, so results don't depend on the module's promise mapping.
   */
  private fun times(walkId: String = "walk-1") = MarkyWalkLocationStore.pending(app, walkId).map { it.timestamp }

  /**
   * Matches the event name with its quotes, so a longer event name containing it isn't counted.
   */
  private fun count(event: String) = diagnostics().lines().count { it.contains("\"$event\"") }

  @Test
  fun serviceDropsFixesFromBeforeTheWalkAndStoresABatchByTime() {
    startWalk(module)
    // One batch, out of time order: the fix 6 s before the start is dropped and the one 4 s before
    // is kept. They read back earliest first, so the batch was stored by time.
    deliver(fix(WALK_START + 9_000L, 52.52), fix(WALK_START - 6_000L, 52.51), fix(WALK_START - 4_000L, 52.50))
    assertEquals(listOf(WALK_START - 4_000L, WALK_START + 9_000L), times())
  }

  @Test
  fun serviceWithoutPermissionRecordsItAndStops() {
    call { module.start("walk-1", WALK_START.toDouble(), it) }
    val service = runService().get()
    assertEquals(1, count("collector_permission_missing"))
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun stickyRestartRebuildsTheWalkFromTheStore() {
    // After destroy, a fresh service gets a null intent, as a sticky restart would, and must take
    // walk-1 and its start time from the store.
    startWalk(module).destroy()
    val service = Robolectric.buildService(MarkyWalkLocationService::class.java).create().get()
    assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
    deliver(fix(WALK_START + 1_000L, 52.52))
    assertEquals(listOf(WALK_START + 1_000L), times())
  }

  @Test
  fun serviceRefusesAStaleOrBlankStart() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    call { module.start("walk-1", WALK_START.toDouble(), it) }
    // stop lands before the service runs, so the start intent it reads is for an inactive walk,
    // and it stops without ever going foreground.
    call { module.stop(it) }
    val stale = runService().get()
    assertTrue(shadowOf(stale).isStoppedBySelf)
    assertNull(shadowOf(stale).lastForegroundNotification)

    call { module.start("walk-1", WALK_START.toDouble(), it) }
    val blank = Intent(app, MarkyWalkLocationService::class.java)
      .putExtra(MarkyWalkLocationService.EXTRA_WALK_ID, " ")
      .putExtra(MarkyWalkLocationService.EXTRA_WALK_START_TIME, WALK_START)
    val service = Robolectric.buildService(MarkyWalkLocationService::class.java, blank).create().startCommand(0, 1).get()
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun serviceRegistersOnceAndRecordsItsEnd() {
    val controller = startWalk(module).startCommand(0, 2)
    assertEquals(1, count("collector_started"))
    controller.get().onTaskRemoved(null)
    controller.destroy()
    assertEquals(1, count("app_task_removed"))
    assertEquals(1, count("collector_destroyed"))
  }

  @Test
  fun sequenceNeverFallsNorStaysBelowTheFixTime() {
    // W gives W*100. W - 60000 would give less, so it takes the last plus 1. W + 1000 gives
    // (W+1000)*100, above the last, so the fix time rules again.
    MarkyWalkLocationStore.append(app, "walk-1", fix(WALK_START, 52.52))
    MarkyWalkLocationStore.append(app, "walk-1", fix(WALK_START - 60_000L, 52.52))
    MarkyWalkLocationStore.append(app, "walk-1", fix(WALK_START + 1_000L, 52.52))
    val sequences = MarkyWalkLocationStore.pending(app, "walk-1").map { it.sequence }
    assertEquals(listOf(WALK_START * 100L, WALK_START * 100L + 1L, (WALK_START + 1_000L) * 100L), sequences)
  }

  @Test
  fun pointsFileOver8MiBKeepsItsNewestHalfBeforeTheAppend() {
    val filler = "x".repeat(1024 * 1024)
    pointsFile.writeText((0 until 9).joinToString("") { "$it$filler\n" })
    MarkyWalkLocationStore.append(app, "walk-1", fix(WALK_START, 52.52))
    val lines = pointsFile.readLines()
    assertEquals(listOf("5", "6", "7", "8"), lines.dropLast(1).map { it.take(1) })
    assertEquals(listOf(WALK_START), times())
  }

  @Test
  fun diagnosticsKeepTheirNewest1200Lines() {
    diagnosticsFile.writeText((0 until 1200).joinToString("") { "{\"line\":$it}\n" })
    MarkyWalkLocationStore.recordDiagnostic(app, "newest")
    val lines = diagnosticsFile.readLines()
    assertEquals(1200, lines.size)
    assertEquals("{\"line\":1}", lines.first())
    assertTrue(lines.last().contains("\"newest\""))
  }

  @Test
  fun pendingSortsBySequenceAndSkipsMalformedLinesThatAcknowledgeDrops() {
    MarkyWalkLocationStore.append(app, "walk-1", fix(WALK_START, 52.52))
    MarkyWalkLocationStore.append(app, "walk-1", fix(WALK_START + 1_000L, 52.52))
    pointsFile.writeText(pointsFile.readLines().reversed().joinToString("\n", postfix = "\n{not json\n"))
    assertEquals(listOf(WALK_START, WALK_START + 1_000L), times())
    // No point has a sequence at or below 0, so none is dropped, but the rewrite leaves out the
    // malformed line.
    MarkyWalkLocationStore.acknowledge(app, "walk-1", 0L)
    assertFalse(pointsFile.readText().contains("not json"))
    assertEquals(listOf(WALK_START, WALK_START + 1_000L), times())
  }

  @Test
  fun eachMethodRejectsWithItsOwnCode() {
    // A directory where the points file belongs makes reading and rewriting it fail.
    pointsFile.mkdirs()
    assertEquals("MARKY_LOCATION_READ_FAILED", call { module.getPending("walk-1", it) }.code)
    assertEquals("MARKY_LOCATION_ACK_FAILED", call { module.acknowledge("walk-1", 1.0, it) }.code)
    // A String under callbackCount makes reading it back as a number fail.
    app.getSharedPreferences("marky-walk-location-state", 0).edit().putString("callbackCount", "two").commit()
    assertEquals("MARKY_LOCATION_STATUS_FAILED", call { module.getStatus(it) }.code)
    // start and stop both write diagnostics, so a directory at that path makes both reject.
    diagnosticsFile.mkdirs()
    assertEquals("MARKY_LOCATION_START_FAILED", call { module.start("walk-1", 1.0, it) }.code)
    assertEquals("MARKY_LOCATION_STOP_FAILED", call { module.stop(it) }.code)
  }
}
