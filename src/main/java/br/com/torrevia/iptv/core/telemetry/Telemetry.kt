/*
 * Collects usage and error events in one bounded in-memory queue, guarded by a shared lock, and
 * serializes them as a JSON array. record trims and clamps each field, fills the screen from the
 * current one, drops a repeated player error and appends the event. setScreen turns each screen
 * change into a close event carrying the time spent, then an open event. A sender drains the queue
 * with takeBatch, converts it with toJson, and can hand a batch back with restore.
 */
package br.com.torrevia.iptv.core.telemetry

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayDeque

object Telemetry {
    /**
     * This is the cap for both record and restore. record makes room by evicting the oldest events
     * from the head, while restore trims the newest from the tail.
     */
    private const val MAX_QUEUE = 500
    private val lock = Any()
    private val queue = ArrayDeque<PendingTelemetryEvent>()

    @Volatile
    private var currentScreen: String = ""

    /**
     * This is read only after setScreen has set it, because a close event needs a non-blank
     * previous screen.
     */
    private var screenStartedAtMs: Long = SystemClock.elapsedRealtime()
    /**
     * These fields and the queue are read and written only inside synchronized(lock) in record.
     */
    private var lastErrorSignature: String = ""
    private var lastErrorAtMs: Long = 0L

    fun locationConsent(context: Context): Boolean =
        context.getSharedPreferences("torrevia_privacy", Context.MODE_PRIVATE)
            .getBoolean("approximate_location", true)

    fun setLocationConsent(context: Context, enabled: Boolean) {
        context.getSharedPreferences("torrevia_privacy", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("approximate_location", enabled)
            .apply()
    }

    fun setScreen(screen: String) {
        val normalized = screen.safe(80)
        // Setting the same screen again returns here, so it neither emits a close/open pair nor
        // resets the timer.
        if (normalized.isBlank() || normalized == currentScreen) return
        val now = SystemClock.elapsedRealtime()
        val previous = currentScreen
        if (previous.isNotBlank()) {
            // For example, a screen opened at 10_000 ms and replaced at 13_500 ms gives valueMs
            // 3_500.
            record("screen_close", screen = previous, valueMs = (now - screenStartedAtMs).coerceAtLeast(0))
        }
        currentScreen = normalized
        screenStartedAtMs = now
        record("screen_open", screen = normalized)
    }

    fun record(
        eventType: String,
        screen: String = "",
        contentType: String = "",
        contentKey: String = "",
        contentTitle: String = "",
        contentSubtitle: String = "",
        valueMs: Long? = null,
        positionMs: Long? = null,
        previousPositionMs: Long? = null,
        httpMethod: String = "",
        httpPath: String = "",
        httpStatus: Int? = null,
        errorCode: String = "",
    ) {
        val type = eventType.safe(60)
        if (type.isBlank()) return
        // The screen falls back to currentScreen when blank. valueMs is clamped to one day, so -5
        // becomes 0 and 90_000_000 becomes 86_400_000.
        val event = PendingTelemetryEvent(
            eventType = type,
            screen = (screen.ifBlank { currentScreen }).safe(80),
            contentType = contentType.safe(40),
            contentKey = contentKey.safe(190),
            contentTitle = contentTitle.safe(255),
            contentSubtitle = contentSubtitle.safe(255),
            valueMs = valueMs?.coerceIn(0, 24L * 60L * 60L * 1000L),
            positionMs = positionMs?.coerceAtLeast(0),
            previousPositionMs = previousPositionMs?.coerceAtLeast(0),
            httpMethod = httpMethod.uppercase().safe(12),
            httpPath = httpPath.safePath(),
            httpStatus = httpStatus?.coerceIn(0, 999),
            errorCode = errorCode.safe(120),
        )
        synchronized(lock) {
            // Ignora o mesmo erro do player repetido em menos de 5 segundos.
            if (type == "player_error") {
                // A null status counts as 0, so content "abc" with code "timeout" and no status
                // gives "abc|timeout|0".
                val signature = "${event.contentKey}|${event.errorCode}|${event.httpStatus ?: 0}"
                val now = SystemClock.elapsedRealtime()
                // The return leaves record without queueing anything. A different signature, or
                // one seen 5 seconds or more earlier, replaces the remembered one.
                if (signature == lastErrorSignature && now - lastErrorAtMs < 5_000L) return
                lastErrorSignature = signature
                lastErrorAtMs = now
            }
            // When 500 events are already queued, adding one more drops the oldest.
            while (queue.size >= MAX_QUEUE) queue.removeFirst()
            queue.addLast(event)
        }
    }

    fun takeBatch(max: Int = 40): List<PendingTelemetryEvent> {
        // A max of 0 becomes 1 and 100 becomes 50.
        val limit = max.coerceIn(1, 50)
        synchronized(lock) {
            if (queue.isEmpty()) return emptyList()
            // Events leave the queue oldest first. The caller owns them, and restore is its only
            // way to requeue them.
            return List(minOf(limit, queue.size)) { queue.removeFirst() }
        }
    }

    fun restore(events: List<PendingTelemetryEvent>) {
        if (events.isEmpty()) return
        synchronized(lock) {
            // Returned events go ahead of those recorded since the take, which keeps the original
            // order. For example, 40 restored plus 480 queued gives 520, and the 20 newest
            // recorded events are dropped.
            val merged = ArrayDeque<PendingTelemetryEvent>()
            events.forEach { merged.addLast(it) }
            queue.forEach { merged.addLast(it) }
            queue.clear()
            while (merged.size > MAX_QUEUE) merged.removeLast()
            merged.forEach { queue.addLast(it) }
        }
    }

    /**
     * Only event_type is always written. Null numbers and blank strings are omitted, and the queue
     * is not touched.
     */
    fun toJson(events: List<PendingTelemetryEvent>): String {
        val array = JSONArray()
        events.forEach { event ->
            array.put(JSONObject().apply {
                put("event_type", event.eventType)
                putIfNotBlank("screen", event.screen)
                putIfNotBlank("content_type", event.contentType)
                putIfNotBlank("content_key", event.contentKey)
                putIfNotBlank("content_title", event.contentTitle)
                putIfNotBlank("content_subtitle", event.contentSubtitle)
                event.valueMs?.let { put("value_ms", it) }
                event.positionMs?.let { put("position_ms", it) }
                event.previousPositionMs?.let { put("previous_position_ms", it) }
                putIfNotBlank("http_method", event.httpMethod)
                putIfNotBlank("http_path", event.httpPath)
                event.httpStatus?.let { put("http_status", it) }
                putIfNotBlank("error_code", event.errorCode)
            })
        }
        return array.toString()
    }

    fun networkType(context: Context): String {
        return runCatching {
            val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return@runCatching ""
            // "offline" means no active network. An exception, a missing service or missing
            // capabilities all yield "".
            val network = manager.activeNetwork ?: return@runCatching "offline"
            val caps = manager.getNetworkCapabilities(network) ?: return@runCatching ""
            when {
                // Ethernet is checked first, so a device with both ethernet and wifi reports
                // "ethernet".
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        }.getOrDefault("")
    }

    private fun JSONObject.putIfNotBlank(name: String, value: String) {
        if (value.isNotBlank()) put(name, value)
    }

    /**
     * Truncation happens after trimming, and it counts characters.
     */
    private fun String.safe(max: Int): String = replace('\u0000', ' ').trim().take(max)

    private fun String.safePath(): String {
        if (isBlank()) return ""
        // For example, "/api/list.php?id=7#top" becomes "/api/list.php".
        val pathOnly = substringBefore('?').substringBefore('#')
        return pathOnly.safe(255)
    }
}
