package br.com.torrevia.iptv.feature.football

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import br.com.torrevia.iptv.core.player.PlayerManager

internal class PlayerStopOnDispose(
    private val playerManager: PlayerManager,
    private val footballPlayerKey: MutableState<String?>
) : DisposableEffectResult {
    // Stops playback only if the player is still showing this screen's target.
    override fun dispose() {
        // The null check keeps a null key from matching a player whose current key is also null.
        if (footballPlayerKey.value != null && playerManager.current.value?.key == footballPlayerKey.value) {
            playerManager.stop()
        }
    }
}
