package br.com.torrevia.iptv.mobile

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import br.com.torrevia.iptv.core.player.PlayerManager

/**
 * Returned from a DisposableEffect, so leaving composition detaches this listener and releases the
 * shared capture hook.
 */
class MobilePlayerDisposable(
    private val manager: PlayerManager,
    private val listener: Player.Listener,
    private val beforeStop: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        manager.player.removeListener(listener)
        // Only clear the capture hook if it is still the one registered by this player
        if (MobilePlaybackCapture.beforeStop === beforeStop) {
            MobilePlaybackCapture.beforeStop = null
        }
    }
}
