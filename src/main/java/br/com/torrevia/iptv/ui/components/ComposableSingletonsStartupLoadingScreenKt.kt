/*
 * Supplies a retry content lambda that fills its box and centres a bold, size-12 "TENTAR
 * NOVAMENTE" label from UltraText; its Boolean argument is not read.
 */
package br.com.torrevia.iptv.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

object ComposableSingletonsStartupLoadingScreenKt {
    internal val retryButtonContent: @Composable BoxScope.(Boolean) -> Unit =
        { _ ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
                propagateMinConstraints = false
            ) {
                // Size 12 sits between the size-10 detail-overlay labels and the size-16
                // player-pane labels; propagateMinConstraints false keeps the label at its
                // measured size, centred in the box.
                br.com.torrevia.iptv.ui.components.UltraText(
                    text = "TENTAR NOVAMENTE",
                    fontSize = 12,
                    bold = true
                )
            }
        }
}
