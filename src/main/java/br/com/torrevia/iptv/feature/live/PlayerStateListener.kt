/*
 * Copies Media3 player callbacks into Compose state so the live screen recomposes on playback
 * changes. The playing flag is mirrored directly, the playback state drives readiness and which
 * overlays are visible, and each track change increments a revision counter.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.common.Tracks

internal class PlayerStateListener(
    private val isPlayingState: MutableState<Boolean>,
    private val playerReadyState: MutableState<Boolean>,
    private val controlsVisibleState: MutableState<Boolean>,
    private val channelTitleVisibleState: MutableState<Boolean>,
    private val overlayPanelState: MutableState<LiveOverlayPanel>,
    private val channelGuideVisibleState: MutableState<Boolean>,
    private val trackRevisionState: MutableIntState,
) : Player.Listener {

    override fun onIsPlayingChanged(value: Boolean) {
        isPlayingState.value = value
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // STATE_READY and STATE_ENDED count as ready, while STATE_IDLE and STATE_BUFFERING do not.
        playerReadyState.value =
            playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED
        // Whenever playback is not ready, for example while buffering, every overlay is closed,
        // including the guide and the panel.
        if (!playerReadyState.value) {
            controlsVisibleState.value = false
            channelTitleVisibleState.value = false
            overlayPanelState.value = LiveOverlayPanel.NONE
            channelGuideVisibleState.value = false
        } else {
            // This runs on each change into READY or ENDED.
            controlsVisibleState.value = false
            channelTitleVisibleState.value = true
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        // The counter's value carries no meaning of its own; it only signals that the tracks
        // changed.
        trackRevisionState.intValue += 1
    }
}
