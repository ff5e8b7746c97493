/*
 * Mirrors ExoPlayer callbacks into the Compose state that drives the fullscreen VOD overlay. Play
 * intent, playing status, readiness, duration and position are copied into state holders, and the
 * end of playback is signalled by incrementing a counter. A pause that is not part of a seek, the
 * end of the stream, an open panel or a failure brings the controls back with focus on play.
 * Unless the VOD is closing, it also starts a coroutine to capture a resume frame, replacing any
 * capture still running.
 */
package br.com.torrevia.iptv.feature.player

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.torrevia.iptv.core.model.PlaybackTarget
import br.com.torrevia.iptv.data.catalog.CatalogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class VodFullscreenListener(

    private val playRequested: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val isPlaying: MutableState<Boolean>,
    private val pendingSeekMs: MutableState<Long?>,
    private val panel: MutableState<VodOverlayPanel>,
    private val playerFailure: State<String?>,
    private val canShowPlayerControls: Boolean,
    private val distributedPlayerView: MutableState<PlayerView?>,
    private val titleOnlyVisible: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionTick: MutableIntState,
    private val playRequester: FocusRequester,
    private val closingVod: MutableState<Boolean>,
    private val resumeCaptureJob: MutableState<Job?>,
    private val catalog: CatalogRepository,
    private val playback: PlaybackTarget,
    private val playbackEndedTick: MutableIntState,
    private val playerReady: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val positionMs: MutableLongState
) : Player.Listener {

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {

        // playWhenReady is the requested play intent, kept apart from isPlaying, which stays false
        // while buffering even when play was requested.
        playRequested.value = playWhenReady
    }

    override fun onIsPlayingChanged(isPlayingNow: Boolean) {

        isPlaying.value = isPlayingNow

        // Paused by the user (not seeking, ended or failed): show controls and store the resume point
        if (
            !isPlayingNow &&
            !player.playWhenReady &&
            pendingSeekMs.value == null &&
            panel.value == VodOverlayPanel.NONE &&
            player.playbackState != Player.STATE_ENDED &&
            playerFailure.value == null
        ) {

            showControlsAndFocusPlay(
                canShow = canShowPlayerControls,
                scope = scope,
                distributedPlayerView = distributedPlayerView,
                titleOnlyVisible = titleOnlyVisible,
                controlsVisible = controlsVisible,
                interactionTick = interactionTick,
                playRequester = playRequester
            )

            // No capture starts while the VOD is closing. The previous job is cancelled first, so
            // two quick pauses leave only the second capture running.
            if (!closingVod.value) {

                resumeCaptureJob.value?.cancel()
                resumeCaptureJob.value = scope.launch {

                    captureResumeFrame(
                        player = player,
                        catalog = catalog,
                        playback = playback,
                        pendingSeekMs = pendingSeekMs,
                        distributedPlayerView = distributedPlayerView
                    )
                }
            }
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {

        // STATE_ENDED counts as ready, so playerReady stays true at the end of the stream and
        // duration and position are still refreshed there.
        val actualReady =
            playbackState == Player.STATE_READY ||
            playbackState == Player.STATE_ENDED

        Log.d(
            "VodLifecycle",
            "STATE=$playbackState " +
            "playing=${player.isPlaying} " +
            "pos=${player.currentPosition} " +
            "pending=${pendingSeekMs.value ?: -1L}"
        )

        if (playbackState == Player.STATE_ENDED) {
            // A counter rather than a flag, so every ending yields a new value that observers can
            // see, even if a previous ending was already handled.
            playbackEndedTick.intValue++
        }

        playerReady.value = actualReady

        if (actualReady) {

            // The raw player duration is stored only after passing through validDuration.
            durationMs.longValue =
                validDuration(player.duration)

            // coerceAtLeast(0L) keeps a negative position out of the UI state.
            positionMs.longValue =
                player.currentPosition.coerceAtLeast(0L)
        }
    }
}
