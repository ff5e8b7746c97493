/*
 * When the effect leaves composition, disposal cancels the channel queue and then the category
 * queue of D-pad focus moves.
 */
package br.com.torrevia.iptv.feature.live

import androidx.compose.runtime.DisposableEffectResult
import br.com.torrevia.iptv.core.performance.DpadFocusQueue

private class QueueCancelHandle(
    private val channelMoves: DpadFocusQueue,
    private val categoryMoves: DpadFocusQueue,
) : DisposableEffectResult {
    override fun dispose() {
        channelMoves.cancel()
        categoryMoves.cancel()
    }
}
