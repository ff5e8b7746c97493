package br.com.torrevia.iptv.feature.player

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.abs

private fun previewSeekBy(
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    deltaMs: Long,
) {
    // Consecutive steps build on the uncommitted target, not the player position, so repeated
    // presses add up before any commit (two +10 s steps from 60 s give 80 s).
    val current = pendingSeekMs.value ?: player.currentPosition.coerceAtLeast(0L)
    previewSeekTo(
        player,
        pendingSeekMs,
        durationMs,
        resumeAfterSeek,
        positionMs,
        titleOnlyVisible,
        controlsVisible,
        interactionTick,
        current + deltaMs,
    )
}

private fun commitPendingSeek(
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    positionMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
) {
    val target = pendingSeekMs.value ?: return
    Log.d("VodNav", "SEEK_COMMIT from=${player.currentPosition} to=$target")
    // The upper bound is the larger of duration and target, so an unknown or zero duration only
    // clamps negatives; with duration 0 a target of 12000 still seeks to 12000.
    player.seekTo(target.coerceIn(0L, durationMs.longValue.coerceAtLeast(target)))
    pendingSeekMs.value = null
    // The UI position shows the target at once instead of waiting for the player to report it.
    positionMs.longValue = target
    if (resumeAfterSeek.value) player.play()
    resumeAfterSeek.value = false
}

private fun resetRootSeekHold(
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
) {
    rootSeekDirection.intValue = 0
    rootSeekHoldStartedAt.longValue = 0L
    rootSeekLastEventAt.longValue = 0L
    rootSeekLastAppliedAt.longValue = 0L
}

private fun cancelPreviewPipeline(playback: PlaybackTarget, reason: String) {
    DistributedPreviewQueue.cancelPlayback(playback, reason)
    Log.d("VodLifecycle", "PREVIEW_CANCEL reason=$reason")
}

private suspend fun captureResumeFrame(
    player: ExoPlayer,
    catalog: CatalogRepository,
    playback: PlaybackTarget,
    pendingSeekMs: MutableState<Long?>,
    distributedPlayerView: MutableState<PlayerView?>,
) {
    // A frame is only taken when the player is ready and no seek preview is pending, so the stored
    // position matches the frame.
    if (player.playbackState != Player.STATE_READY || pendingSeekMs.value != null) return
    val view = distributedPlayerView.value ?: return
    val position = player.currentPosition.coerceAtLeast(0L)
    val capturedAtMs = System.currentTimeMillis()
    // The capture is bounded to 900 ms so closing is not held up; on timeout nothing is uploaded.
    val jpegBytes = withTimeoutOrNull(900L) {
        DistributedPreviewCapture.captureJpeg(view, 640, 360, 65)
    } ?: return
    // Skip the upload when playback moved on while the frame was being captured.
    if (abs(player.currentPosition - position) > 1500L) return
    catalog.uploadResumeFrame(
        playback,
        position,
        capturedAtMs,
        jpegBytes,
    )
}

private fun safeCloseVod(
    playback: PlaybackTarget,
    player: ExoPlayer,
    scope: CoroutineScope,
    closingVod: MutableState<Boolean>,
    seekBarFocusLock: MutableState<Boolean>,
    rootSeekDirection: MutableIntState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    pendingSeekMs: MutableState<Long?>,
    resumeAfterSeek: MutableState<Boolean>,
    resumeCaptureJob: MutableState<Job?>,
    onClose: () -> Unit,
    catalog: CatalogRepository,
    distributedPlayerView: MutableState<PlayerView?>,
    reason: String,
) {
    // Re-entrant calls are ignored, so close side effects and onClose run once.
    if (closingVod.value) return
    closingVod.value = true
    seekBarFocusLock.value = false
    resetRootSeekHold(rootSeekDirection, rootSeekHoldStartedAt, rootSeekLastEventAt, rootSeekLastAppliedAt)
    pendingSeekMs.value = null
    resumeAfterSeek.value = false
    cancelPreviewPipeline(playback, reason)
    Log.i("VodLifecycle", "CLOSE reason=$reason type=${playback.type} state=${player.playbackState} pos=${player.currentPosition}")
    // Pausing keeps the position steady for the drift check after the capture.
    player.pause()
    // An earlier capture is cancelled so it cannot upload alongside the closing one.
    resumeCaptureJob.value?.cancel()
    scope.launch {
        try {
            captureResumeFrame(
                player = player,
                catalog = catalog,
                playback = playback,
                pendingSeekMs = pendingSeekMs,
                distributedPlayerView = distributedPlayerView,
            )
        } finally {
            // onClose runs even when the capture fails, times out or is cancelled.
            onClose()
        }
    }
}

private fun handleRootSeekHold(
    rootSeekDirection: MutableIntState,
    rootSeekLastEventAt: MutableLongState,
    rootSeekHoldStartedAt: MutableLongState,
    rootSeekLastAppliedAt: MutableLongState,
    player: ExoPlayer,
    pendingSeekMs: MutableState<Long?>,
    durationMs: MutableLongState,
    resumeAfterSeek: MutableState<Boolean>,
    positionMs: MutableLongState,
    titleOnlyVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    interactionTick: MutableIntState,
    seekRequester: FocusRequester,
    direction: Int,
): Boolean {
    val now = SystemClock.uptimeMillis()
    val directionChanged = rootSeekDirection.intValue != direction
    // A gap of more than 420 ms since the last key event starts a new hold, which resets the step
    // back to 5 s.
    val stale = now - rootSeekLastEventAt.longValue > 420L
    if (directionChanged || stale) {
        rootSeekDirection.intValue = direction
        rootSeekHoldStartedAt.longValue = now
        // Zero marks the first event of a hold, which is always applied.
        rootSeekLastAppliedAt.longValue = 0L
    }
    rootSeekLastEventAt.longValue = now
    val lastApplied = rootSeekLastAppliedAt.longValue
    // Within one hold, apply at most one step every 200 ms.
    if (!directionChanged && !stale && lastApplied > 0L && now - lastApplied < 200L) return true
    rootSeekLastAppliedAt.longValue = now

    // The step grows the longer the key is held.
    val heldMs = (now - rootSeekHoldStartedAt.longValue).coerceAtLeast(0L)
    // Held 1.5 s gives a 10 s step; with direction -1 that becomes -10000 ms.
    val stepMs = when {
        heldMs < 900L -> 5_000L
        heldMs < 2_200L -> 10_000L
        heldMs < 4_500L -> 20_000L
        else -> 30_000L
    }
    previewSeekBy(
        player = player,
        pendingSeekMs = pendingSeekMs,
        durationMs = durationMs,
        resumeAfterSeek = resumeAfterSeek,
        positionMs = positionMs,
        titleOnlyVisible = titleOnlyVisible,
        controlsVisible = controlsVisible,
        interactionTick = interactionTick,
        deltaMs = stepMs * direction,
    )
    // Focus failures must not abort the seek.
    runCatching { seekRequester.requestFocus() }
    Log.d(
        "VodSeekFocus",
        "HOLD dir=$direction heldMs=$heldMs stepMs=$stepMs pending=${pendingSeekMs.value}",
    )
    // The key event is always consumed, including throttled repeats.
    return true
}
