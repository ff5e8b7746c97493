/*
 * Keeps the overlay and seek state for fullscreen on-demand playback, with local helpers that show
 * the controls and move focus into them. Any user action goes through interact(), which hides the
 * title-only view, shows the controls and bumps interactionTick. The focus helpers first release
 * focus from the player view, then wait one frame before asking for focus, so the target control
 * has been composed. Seeking is split into sessions keyed on pendingSeekMs: the first preview
 * pauses playback and records whether to resume, and later previews only move the target.
 */
package br.com.torrevia.iptv.feature.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.network.SeekPreviewManifestDto
import kotlin.ranges.coerceIn
import kotlinx.coroutines.launch

@Composable
internal fun VodFullscreenPlayer(
    strings: UltraStrings,
    playerBufferingState: State<Boolean>,
    playerFailureState: State<String?>,
    recoveryMessageState: State<String?>,
    canShowPlayerControls: Boolean,
    modifier: Modifier = Modifier,
    onCloseVod: (Long?) -> Unit
) {
    val playerBuffering by playerBufferingState
    val playerFailure by playerFailureState
    val recoveryMessage by recoveryMessageState
    var controlsVisible by remember { mutableStateOf(false) }
    var titleOnlyVisible by remember { mutableStateOf(false) }
    var panel by remember { mutableStateOf(VodOverlayPanel.None) }
    var interactionTick by remember { mutableIntStateOf(0) }
    var positionMs by remember { mutableLongStateOf(0L) }
    var durationMs by remember { mutableLongStateOf(0L) }
    var isPlaying by remember { mutableStateOf(false) }
    var playRequested by remember { mutableStateOf(false) }
    var playerReady by remember { mutableStateOf(false) }
    // Null means no seek session is open; the first previewSeekTo call sets it and so marks the
    // start of a session.
    var pendingSeekMs by remember { mutableStateOf<Long?>(null) }
    var seekBarFocusLock by remember { mutableStateOf(false) }
    var rootSeekDirection by remember { mutableIntStateOf(0) }
    var rootSeekHoldStartedAt by remember { mutableLongStateOf(0L) }
    var rootSeekLastEventAt by remember { mutableLongStateOf(0L) }
    var rootSeekLastAppliedAt by remember { mutableLongStateOf(0L) }
    // Holds the player's playWhenReady value from the start of the current seek session, so
    // playback can resume once the seek is applied.
    var resumeAfterSeek by remember { mutableStateOf(false) }
    var seekPreviewManifest by remember { mutableStateOf<SeekPreviewManifestDto?>(null) }
    var distributedPlayerView by remember { mutableStateOf<PlayerView?>(null) }
    var playbackEndedTick by remember { mutableIntStateOf(0) }
    var handlingPlaybackEnd by remember { mutableStateOf(false) }
    var closingVod by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val playFocusRequester = remember { FocusRequester() }
    val seekFocusRequester = remember { FocusRequester() }

    // Shared by every interaction path; the counter changes on each call even when the controls
    // are already visible.
    fun interact() {
        titleOnlyVisible = false
        controlsVisible = true
        interactionTick++
    }

    fun showControlsAndFocusPlay() {
        // Returns before any state changes when controls are not allowed, so the title-only and
        // visibility flags stay as they were.
        if (!canShowPlayerControls) return
        distributedPlayerView?.clearFocus()
        titleOnlyVisible = false
        controlsVisible = true
        interactionTick++
        scope.launch {
            // Wait one frame so the controls are composed before requesting focus.
            withFrameNanos { }
            // requestFocus throws if the requester is not attached to a composed node, so a
            // failure is swallowed rather than crashing.
            runCatching { playFocusRequester.requestFocus() }
        }
    }

    fun showControlsAndFocusSeek() {
        if (!canShowPlayerControls) return
        distributedPlayerView?.clearFocus()
        titleOnlyVisible = false
        controlsVisible = true
        interactionTick++
        scope.launch {
            // Wait one frame so the controls are composed before requesting focus.
            withFrameNanos { }
            runCatching { seekFocusRequester.requestFocus() }
        }
    }

    fun previewSeekTo(player: ExoPlayer, targetMs: Long) {
        val startingNewSeekSession = pendingSeekMs == null
        // A duration of 0 means it is not known yet, so only negative targets are clamped; with
        // 60000 ms, a target of 75000 becomes 60000 and -5000 becomes 0.
        val safeDuration = durationMs.takeIf { it > 0L } ?: Long.MAX_VALUE
        val safeTarget = targetMs.coerceIn(0L, safeDuration)
        if (startingNewSeekSession) {
            // Pause while scrubbing and remember whether playback should resume afterwards.
            resumeAfterSeek = player.playWhenReady
            pendingSeekMs = safeTarget
            if (player.playWhenReady) {
                player.pause()
            }
        }
        // Later calls in the same session only move the target and the shown position, without
        // pausing again or overwriting resumeAfterSeek.
        pendingSeekMs = safeTarget
        positionMs = safeTarget
        interact()
    }
}
