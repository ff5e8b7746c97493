/*
 * A single background worker delivers captured VOD preview JPEG frames one at a time. Enqueue
 * calls validate the payload, reserve a (catalog, playback key, segment) slot in pending and push
 * a Frame into a bounded channel. The worker runs each send under a timeout measured from capture
 * time, publishes it as the active delivery, and frees the slot afterwards. cancelPlayback bumps
 * the playback's generation, clears its slots and cancels its in-flight delivery. send rechecks
 * the generation around every network call, then either uploads with a preclaimed lease or claims
 * one, with up to three attempts.
 */
package br.com.torrevia.iptv.feature.player

import android.os.SystemClock
import android.util.Log

import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Single VOD preview delivery lane.
 *
 * Cancellation is generation based: cancelling a playback target advances its
 * generation, and stale frames are dropped before claim and again before upload.
 */
internal object DistributedPreviewQueue {
    /**
     * hasCapacity refuses new frames once pending holds this many slots, and this matches the
     * channel capacity; a slot stays reserved until the worker's finally block or cancelPlayback
     * removes it.
     */
    private const val MaxPendingFrames = 6
    /**
     * Empty payloads, and payloads above this size, are rejected before any slot is reserved.
     */
    private const val MaxPayloadBytes = 300_000
    private const val RetryCount = 3
    /**
     * Positions are bucketed by integer division, so 12_400 ms maps to slot 2, and at most one
     * frame per catalog, playback and slot can be pending.
     */
    private const val SegmentMs = 5_000L

    /**
     * generation is snapshotted at enqueue time, and capturedAt is set when enqueueInternal builds
     * the frame. An empty lease token with index -1 means send skips the preclaimed upload.
     */
    private data class Frame(
        val catalog: CatalogRepository,
        val playback: PlaybackTarget,
        val duration: Long,
        val position: Long,
        val jpeg: ByteArray,
        val generation: Long,
        val initialLeaseToken: String = "",
        val initialFrameIndex: Int = -1,
        val capturedAt: Long = SystemClock.elapsedRealtime()
    )

    /**
     * SupervisorJob keeps a failed delivery child from cancelling the worker coroutine.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val channel = Channel<Frame>(capacity = MaxPendingFrames)
    /**
     * Playback keys without an entry count as generation 0.
     */
    private val generations = mutableMapOf<String, Long>()
    private val pending = mutableSetOf<Triple<CatalogRepository, String, Long>>()
    /**
     * Both fields are read and written only under the object's monitor, so cancelPlayback can find
     * the running delivery.
     */
    private var activeDelivery: Deferred<Boolean>? = null
    private var activeDeliveryKey: String? = null

    init {
        scope.launch {
            // runCatching keeps the loop alive if handling one frame throws unexpectedly.
            for (frame in channel) runCatching {
                val key = frame.playback.key
                // A frame captured 10_000 ms ago gets 35_000 ms of budget. If it waited 45_000 ms
                // or more, the timeout is not positive and the delivery yields false.
                val age = SystemClock.elapsedRealtime() - frame.capturedAt
                // Time left of the per-frame delivery budget
                val remaining = 45_000L - age
                // A timeout makes withTimeoutOrNull return null, which is reported as not
                // accepted.
                val delivery = scope.async {
                    withTimeoutOrNull(remaining) { send(frame) } ?: false
                }
                try {
                    Log.i("VodPreview", "START pending=${pending.size} age=$age")
                    synchronized(this@DistributedPreviewQueue) {
                        activeDelivery = delivery
                        activeDeliveryKey = key
                    }
                    // await throws CancellationException when cancelPlayback cancels this
                    // deferred; that case is logged below and the loop moves on.
                    val accepted = delivery.await()
                    Log.i("VodPreview", "FINISH accepted=$accepted")
                } catch (cause: CancellationException) {
                    Log.i("VodPreview", "CANCEL reason=${cause.message ?: "structured"} pending=${pending.size}")
                } catch (cause: Throwable) {
                    delivery.cancel()
                    Log.w("VodPreview", "DROP reason=${cause.javaClass.simpleName}")
                } finally {
                    synchronized(this@DistributedPreviewQueue) {
                        // The fields are cleared only if they still point at this frame's
                        // delivery.
                        if (activeDelivery === delivery) {
                            activeDelivery = null
                            activeDeliveryKey = null
                        }
                        // The finally block frees the segment slot after success, failure or
                        // cancellation, so a later frame for the same segment can be queued. A
                        // stale frame's slot was freed by cancelPlayback and may hold a newer frame.
                        if (isCurrent(frame)) pending.remove(Triple(frame.catalog, key, frame.position / SegmentMs))
                    }
                }
            }.onFailure { Log.w("VodPreview", "DROP reason=worker_${it.javaClass.simpleName}") }
        }
    }

    /**
     * Synchronized methods here re-enter the same monitor, so isCurrent can call generationFor
     * while the lock is held.
     */
    @Synchronized
    private fun generationFor(playbackKey: String): Long = generations[playbackKey] ?: 0L

    @Synchronized
    private fun isCurrent(frame: Frame): Boolean =
        generationFor(frame.playback.key) == frame.generation

    /**
     * Returns false when the queue is full or the segment slot is already reserved.
     */
    @Synchronized
    fun hasCapacity(
        catalog: CatalogRepository,
        playback: PlaybackTarget,
        position: Long
    ): Boolean {
        if (pending.size >= MaxPendingFrames) return false
        val slot = position / SegmentMs
        return Triple(catalog, playback.key, slot) !in pending
    }

    @Synchronized
    fun pendingCount(playback: PlaybackTarget? = null): Int =
        if (playback == null) pending.size else pending.count { it.second == playback.key }

    /**
     * For example, the generation goes from 0 to 1, so a frame queued with 0 fails isCurrent and
     * is dropped by send.
     */
    @Synchronized
    fun cancelPlayback(playback: PlaybackTarget, reason: String = "playback_change") {
        val key = playback.key
        generations[key] = generationFor(key) + 1L
        pending.removeAll { it.second == key }
        // Only the delivery in flight is cancelled. Frames still in the channel are dropped later
        // by the generation check.
        if (activeDeliveryKey == key) activeDelivery?.cancel(CancellationException("preview_cancel:$reason"))
        Log.i("VodPreview", "CANCEL reason=$reason pending=${pending.count { it.second == key }}")
    }

    /**
     * The lease is used only if frameIndex equals the frame's segment slot; otherwise send claims
     * a lease normally.
     */
    fun enqueueClaimed(
        catalog: CatalogRepository,
        playback: PlaybackTarget,
        duration: Long,
        position: Long,
        jpeg: ByteArray,
        leaseToken: String,
        frameIndex: Int
    ): Boolean = enqueueInternal(
        catalog, playback, duration, position, jpeg, leaseToken, frameIndex
    )

    fun enqueue(
        catalog: CatalogRepository,
        playback: PlaybackTarget,
        duration: Long,
        position: Long,
        jpeg: ByteArray
    ): Boolean = enqueueInternal(catalog, playback, duration, position, jpeg, "", -1)

    @Synchronized
    private fun enqueueInternal(
        catalog: CatalogRepository,
        playback: PlaybackTarget,
        duration: Long,
        position: Long,
        jpeg: ByteArray,
        initialLeaseToken: String,
        initialFrameIndex: Int
    ): Boolean {
        if (jpeg.isEmpty() || jpeg.size > MaxPayloadBytes || !hasCapacity(catalog, playback, position)) return false
        val slot = position / SegmentMs
        val key = Triple(catalog, playback.key, slot)
        val frame = Frame(
            catalog, playback, duration, position, jpeg, generationFor(playback.key),
            initialLeaseToken, initialFrameIndex
        )
        // The slot is reserved before trySend, which does not suspend. If the channel is full or
        // closed, the reservation is rolled back.
        pending.add(key)
        val result = channel.trySend(frame)
        if (result.isSuccess) {
            Log.d("VodPreview", "QUEUE slot=$slot bytes=${jpeg.size} pending=${pending.size}")
            return true
        }
        pending.remove(key)
        return false
    }

    /**
     * Returns true when the upload is accepted or the server already has the frame. Returns false
     * when the frame is stale, paused or disabled, or when retries run out.
     */
    private suspend fun send(frame: Frame): Boolean {
        if (!isCurrent(frame)) return false
        val slot = (frame.position / SegmentMs).toInt()
        // If a preclaimed upload fails without a pause, control falls through to the claim loop.
        if (frame.initialLeaseToken.isNotBlank() && frame.initialFrameIndex == slot) {
            val initial = frame.catalog.uploadDistributedPreviewFrame(frame.initialLeaseToken, frame.jpeg)
            if (!isCurrent(frame)) return false
            // A duplicate response counts as delivered.
            if (initial?.ok == true || initial?.duplicate == true) {
                Log.d("VodPreview", "UPLOAD_OK slot=$slot preclaimed=1")
                return true
            }
            if (initial?.paused == true) return false
        }
        repeat(RetryCount) { attempt ->
            if (!isCurrent(frame)) return false
            val claim = frame.catalog.distributedPreviewClaim(frame.playback, frame.duration, frame.position)
            if (!isCurrent(frame)) return false
            when {
                // A missing or failed claim spends the attempt and retries.
                claim == null || !claim.ok -> Unit
                !claim.enabled || claim.paused -> return false
                claim.alreadyReady || claim.complete -> return true
                claim.coverage?.distributedReadyFrames?.contains(slot) == true -> return true
                // An upload happens only when the server grants a lease for this exact slot.
                claim.needed && claim.leaseToken.isNotBlank() && claim.frameIndex == slot -> {
                    val response = frame.catalog.uploadDistributedPreviewFrame(claim.leaseToken, frame.jpeg)
                    if (!isCurrent(frame)) return false
                    if (response?.ok == true || response?.duplicate == true) {
                        Log.d("VodPreview", "UPLOAD_OK slot=$slot retry=${attempt + 1}")
                        return true
                    }
                    if (response?.paused == true) return false
                }
            }
            // The waits are 1_500 ms, then 3_000 ms, with no wait after the third attempt.
            if (attempt + 1 < RetryCount) delay((attempt + 1) * 1_500L)
        }
        return false
    }
}
