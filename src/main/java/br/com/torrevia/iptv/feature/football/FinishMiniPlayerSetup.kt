package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

/**
 * Must run where a MonotonicFrameClock is available, such as a Compose effect, for withFrameNanos.
 */
internal suspend fun finishMiniPlayerSetup(
    miniPlayerVideoEnabled: MutableState<Boolean>,
    restoreFullscreenFocus: MutableState<Boolean>
) {
    // Wait two frames before enabling video and restoring focus.
    withFrameNanos { }
    withFrameNanos { }
    miniPlayerVideoEnabled.value = true
    restoreFullscreenFocus.value = true
}
