/*
 * Keeps the state of one active walk in shared preferences and buffers each location fix as a JSON
 * line in an app-private points file until the caller acknowledges it. append writes a point and
 * updates counters in preferences, pending reads one walk's points back sorted by sequence, and
 * acknowledge drops that walk's points up to a given sequence. Diagnostic events go to a second
 * line file that is trimmed to its newest lines. All file reads and writes run under one shared
 * lock, so appends, reads and rewrites never interleave.
 */
package com.lorvivia.doghealthjournal

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import org.json.JSONObject
import java.io.File

object MarkyWalkLocationStore {
    private const val PREFS = "marky-walk-location-state"
    private const val POINTS_FILE = "marky-walk-location-points.jsonl"
    private const val DIAGNOSTICS_FILE = "marky-walk-location-diagnostics.jsonl"
    private const val MAX_DIAGNOSTIC_LINES = 1200
    private const val MAX_POINTS_FILE_BYTES = 8L * 1024L * 1024L
    /**
     * Monitor shared by append, pending, acknowledge and recordDiagnostic; acknowledge calls
     * recordDiagnostic while already holding it, which works because JVM monitors are reentrant.
     */
    private val lock = Any()

    fun setActiveWalk(context: Context, walkId: String, startTime: Long) {
        // commit writes synchronously, so a caller reading isActive right after this sees the new
        // state.
        prefs(context).edit()
            .putBoolean("active", true)
            .putString("walkId", walkId)
            .putLong("walkStartTime", startTime)
            .commit()
        recordDiagnostic(context, "collector_requested", walkId)
    }

    fun clearActiveWalk(context: Context) {
        // Read before the keys are removed so the stop diagnostic still carries the ending walk's
        // id, or null if no walk was set.
        val walkId = activeWalkId(context)
        prefs(context).edit()
            .putBoolean("active", false)
            .remove("walkId")
            .remove("walkStartTime")
            .commit()
        recordDiagnostic(context, "collector_stop_requested", walkId)
    }

    fun isActive(context: Context): Boolean {
        return prefs(context).getBoolean("active", false)
    }

    fun activeWalkId(context: Context): String? {
        return prefs(context).getString("walkId", null)
    }

    fun activeWalkStartTime(context: Context): Long {
        return prefs(context).getLong("walkStartTime", 0L)
    }

    fun append(context: Context, walkId: String, location: Location) {
        synchronized(lock) {
            val state = prefs(context)
            val previous = state.getLong("lastSequence", 0L)
            // Sequence always increases and never falls below the fix time scaled by 100.
            val sequence = maxOf(previous + 1L, location.time * 100L)
            val point = JSONObject()
                .put("sequence", sequence)
                .put("walkId", walkId)
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("timestamp", location.time)
                .put("accuracy", if (location.hasAccuracy()) location.accuracy else JSONObject.NULL)
                .put("speed", if (location.hasSpeed()) location.speed else JSONObject.NULL)
            val file = pointsFile(context)
            // Once the file passes 8 MiB the older half of its lines is discarded before writing,
            // whatever walk they belong to and whether or not they were acknowledged.
            if (file.exists() && file.length() > MAX_POINTS_FILE_BYTES) {
                compactToNewestHalf(file)
            }
            file.appendText(point.toString() + "\n")
            // lastSequence is saved only after the line is appended, so if appendText throws the
            // counter and callback count stay unchanged.
            state.edit()
                .putLong("lastSequence", sequence)
                .putLong("lastCallbackAt", System.currentTimeMillis())
                .putLong("callbackCount", state.getLong("callbackCount", 0L) + 1L)
                .putFloat("lastAccuracy", if (location.hasAccuracy()) location.accuracy else -1f)
                .commit()
        }
    }

    internal fun pending(context: Context, walkId: String): List<MarkyPendingLocation> {
        synchronized(lock) {
            return readNonBlankLines(pointsFile(context)).mapNotNull { line ->
                runCatching {
                    val json = JSONObject(line)
                    // Lines of other walks and lines that fail to parse become null and are
                    // dropped by mapNotNull.
                    if (json.getString("walkId") != walkId) return@runCatching null
                    MarkyPendingLocation(
                        sequence = json.getLong("sequence"),
                        walkId = walkId,
                        latitude = json.getDouble("latitude"),
                        longitude = json.getDouble("longitude"),
                        timestamp = json.getLong("timestamp"),
                        accuracy = json.optDouble("accuracy", Double.NaN).takeIf { it.isFinite() }?.toFloat(),
                        speed = json.optDouble("speed", Double.NaN).takeIf { it.isFinite() }?.toFloat(),
                    )
                }.getOrNull()
            }.sortedBy { it.sequence }
        }
    }

    fun acknowledge(context: Context, walkId: String, throughSequence: Long) {
        synchronized(lock) {
            val file = pointsFile(context)
            if (!file.exists()) return
            // A line survives if it belongs to another walk or has a sequence above
            // throughSequence; lines that fail to parse default to false and are removed.
            val retained = readNonBlankLines(file).filter { line ->
                runCatching {
                    val json = JSONObject(line)
                    json.getString("walkId") != walkId || json.getLong("sequence") > throughSequence
                }.getOrDefault(false)
            }
            // The file is rewritten even when no line was dropped.
            rewrite(file, retained)
            recordDiagnostic(context, "points_acknowledged", walkId, throughSequence)
        }
    }

    /**
     * The default walkId is read from preferences at each call, so it reflects whichever walk is
     * active at that moment.
     */
    fun recordDiagnostic(context: Context, event: String, walkId: String? = activeWalkId(context), value: Long? = null) {
        synchronized(lock) {
            val diagnostic = JSONObject()
                .put("timestamp", System.currentTimeMillis())
                .put("event", event)
                .put("walkId", walkId ?: JSONObject.NULL)
            if (value != null) diagnostic.put("value", value)
            val file = diagnosticsFile(context)
            file.appendText(diagnostic.toString() + "\n")
            // The whole file is reread after every event; when it exceeds 1200 lines it is cut
            // back to the newest 1200.
            val lines = readNonBlankLines(file)
            if (lines.size > MAX_DIAGNOSTIC_LINES) {
                rewrite(file, lines.takeLast(MAX_DIAGNOSTIC_LINES))
            }
        }
    }

    fun status(context: Context): Map<String, Any?> {
        val state = prefs(context)
        return mapOf(
            "active" to state.getBoolean("active", false),
            "walkId" to state.getString("walkId", null),
            "lastCallbackAt" to state.getLong("lastCallbackAt", 0L),
            "callbackCount" to state.getLong("callbackCount", 0L),
            "lastAccuracy" to state.getFloat("lastAccuracy", -1f).toDouble(),
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun pointsFile(context: Context): File =
        File(context.filesDir, POINTS_FILE)

    private fun diagnosticsFile(context: Context): File =
        File(context.filesDir, DIAGNOSTICS_FILE)

    private fun readNonBlankLines(file: File): List<String> {
        if (!file.exists()) return emptyList()
        return file.readLines().filter { it.isNotBlank() }
    }

    private fun compactToNewestHalf(file: File) {
        val lines = readNonBlankLines(file)
        // Keeps the newest half, at least one line: 7 lines leave 3, and 1 line leaves 1.
        rewrite(file, lines.takeLast((lines.size / 2).coerceAtLeast(1)))
    }

    // Writes through a temporary file; copies its content over when the rename fails.
    private fun rewrite(file: File, lines: List<String>) {
        val temporary = File(file.parentFile, file.name + ".tmp")
        // An empty list yields an empty file rather than a lone newline; otherwise every line,
        // including the last, ends with a newline.
        temporary.writeText(if (lines.isEmpty()) "" else lines.joinToString(separator = "\n", postfix = "\n"))
        if (!temporary.renameTo(file)) {
            file.writeText(temporary.readText())
            temporary.delete()
        }
    }
}
